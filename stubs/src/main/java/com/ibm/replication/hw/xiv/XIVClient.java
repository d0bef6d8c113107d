/*
 * Stand-in for the XIV client API (a device client library): a connection to one XIV system, the
 * in-memory system that answers on the given address of this machine, and its services.
 */
package com.ibm.replication.hw.xiv;

import com.ibm.replication.hw.xiv.cg.ConsistencyGroupService;
import com.ibm.replication.hw.xiv.connectivity.TargetConnectivityService;
import com.ibm.replication.hw.xiv.event.EventService;
import com.ibm.replication.hw.xiv.event.NodeConnectionEvent;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;
import com.ibm.replication.hw.xiv.pool.StoragePoolService;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroupService;
import com.ibm.replication.hw.xiv.snapshot.SnapshotService;
import com.ibm.replication.hw.xiv.system.SystemManagementService;
import com.ibm.replication.hw.xiv.volume.VolumeService;

import java.net.InetSocketAddress;

public class XIVClient {
	private final InetSocketAddress address;
	private final PasswordCredentials credentials;
	private InMemoryXIV system;
	private EventService eventService;

	public XIVClient(InetSocketAddress address, PasswordCredentials credentials) {
		this.address = address;
		this.credentials = credentials;
	}

	/**
	 * @throws XIVIOException if no system answers on the address
	 * @throws XIVAuthenticationFailedException if the system refuses the credentials
	 */
	public synchronized void connect() throws XIVException {
		if (system == null) {
			InMemoryXIV x = InMemoryXIV.signOn(address, credentials);
			eventService = new EventService(x.getConfiguration());
			x.connect(eventService);
			system = x;
		}
	}

	/** The client's listeners hear that all nodes of the system went missing. */
	public synchronized void disconnect() {
		if (system != null) {
			system.disconnect(eventService);
			eventService.post(new NodeConnectionEvent(NodeConnectionEvent.Type.ALL_MISSING, system.getConfiguration()));
			system = null;
		}
	}

	public synchronized boolean isConnected() {
		return system != null;
	}

	private synchronized InMemoryXIV system() throws XIVIOException {
		if (system == null) {
			throw new XIVIOException("Not connected to " + address);
		}
		return system;
	}

	/** @return the model of the system, for example 2810; null before the client connected */
	public synchronized String getProductID() {
		return system == null ? null : system.getConfiguration().getModel();
	}

	public synchronized EventService getEventService() {
		return eventService;
	}

	public ConsistencyGroupService getConsistencyGroupService() {
		return new ConsistencyGroupService(this::system);
	}

	public SnapGroupService getSnapGroupService() {
		return new SnapGroupService(this::system);
	}

	public SnapshotService getSnapshotService() {
		return new SnapshotService(this::system);
	}

	public VolumeService getVolumeService() {
		return new VolumeService(this::system);
	}

	public RemoteMirroringService getRemoteMirroringService() {
		return new RemoteMirroringService(this::system);
	}

	public TargetConnectivityService getTargetConnectivityService() {
		return new TargetConnectivityService(this::system);
	}

	public SystemManagementService getSystemManagementService() {
		return new SystemManagementService(this::system);
	}

	public StoragePoolService getStoragePoolService() {
		return new StoragePoolService(this::system);
	}
}
