/*
 * Holds one storage system's identity fields, location, connections and the status the standby
 * server reports, and renders them as a JSON-ready map. The connection list is the only state kept
 * under a lock. Readers get a copied array taken under that lock, and the overall status is
 * computed from such a copy on every call. The computation goes through the static overallStatus,
 * which StorageSystemFactory also uses for the standby status.
 */
package com.ibm.replication.hw;

import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.replication.hw.conn.Connection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A storage system as the server reports it to the GUI and the REST clients: its element ID (the
 * unique identifier, such as DS8000:BOX:2107.ABCD1), name, family, vendor, site location, the
 * connections the server has to it and the status the standby server reports for it.
 */
public class StorageSystem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The element ID; getSerial parses it, so its field layout matters.
	 */
	private final String uniqueIdentifier;
	private final String name;
	private final StorageSystemType storageSystemType;
	private final String vendor;
	private SiteLocation location;
	/**
	 * The list is also the lock object for every access to it.
	 */
	private final List<Connection> connections = new ArrayList<Connection>();
	/**
	 * Stays Unknown until it is set.
	 */
	private ConnectionStatus remoteConnectionStatus = ConnectionStatus.Unknown;

	public StorageSystem(String uniqueIdentifier, String name, StorageSystemType storageSystemType, String vendor) {
		this.uniqueIdentifier = uniqueIdentifier;
		this.name = name;
		this.storageSystemType = storageSystemType;
		this.vendor = vendor;
	}

	/**
	 * @return the element ID of the storage system
	 */
	public String getUniqueIdentifier() {
		return uniqueIdentifier;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the serial number: the third field of the element ID (type:BOX:serial), or null
	 */
	public String getSerial() {
		if (uniqueIdentifier == null) {
			return null;
		}
		// An ID of two or fewer fields gives null; fields after the third are ignored.
		String[] parts = uniqueIdentifier.split(ECConstants.stringSeparator());
		return parts.length > 2 ? parts[2] : null;
	}

	public StorageSystemType getStorageSystemType() {
		return storageSystemType;
	}

	public String getVendor() {
		return vendor;
	}

	/**
	 * @return the site location, or null when the system has none
	 */
	public SiteLocation getLocation() {
		return location;
	}

	public void setLocation(SiteLocation location) {
		this.location = location;
	}

	public Connection[] getConnections() {
		synchronized (connections) {
			// Returns a copy, so callers can iterate without the lock while connections are being
			// added.
			return connections.toArray(new Connection[connections.size()]);
		}
	}

	public void addConnection(Connection connection) {
		synchronized (connections) {
			connections.add(connection);
		}
	}

	/**
	 * @return the status over all connections: the common status when they agree, Degraded when
	 *         only some are (partly) connected, else Connecting or Disconnected; Disconnected when
	 *         there is no connection
	 */
	public ConnectionStatus getOverallConnectionStatus() {
		List<ConnectionStatus> statuses = new ArrayList<ConnectionStatus>();
		for (Connection connection : getConnections()) {
			statuses.add(connection.getConnectionStatus());
		}
		// With no connections this gives Disconnected, whereas the factory passes Unknown for a
		// system without standby info.
		return overallStatus(statuses, ConnectionStatus.Disconnected);
	}

	/**
	 * @return the status the standby server reports for the system; Unknown when there is none
	 */
	public ConnectionStatus getOverallRemoteConnectionStatus() {
		return remoteConnectionStatus;
	}

	public void setRemoteConnectionStatus(ConnectionStatus remoteConnectionStatus) {
		this.remoteConnectionStatus = remoteConnectionStatus;
	}

	/**
	 * Combines the statuses of several connections to one system.
	 */
	public static ConnectionStatus overallStatus(Collection<ConnectionStatus> statuses, ConnectionStatus none) {
		// The caller chooses the result for an empty collection.
		if (statuses.isEmpty()) {
			return none;
		}
		ConnectionStatus first = statuses.iterator().next();
		boolean same = true;
		boolean connected = false;
		boolean connecting = false;
		for (ConnectionStatus status : statuses) {
			same &= (status == first);
			// Degraded counts as connected, so one Degraded and one Disconnected connection give
			// Degraded.
			connected |= (status == ConnectionStatus.Connected || status == ConnectionStatus.Degraded);
			connecting |= (status == ConnectionStatus.Connecting);
		}
		if (same) {
			// When all statuses are equal, that status is returned, even Uninitialized or Unknown.
			return first;
		}
		if (connected) {
			return ConnectionStatus.Degraded;
		}
		// For example Connecting and Disconnected give Connecting, while Unknown and Disconnected
		// give Disconnected.
		return connecting ? ConnectionStatus.Connecting : ConnectionStatus.Disconnected;
	}

	/**
	 * @return the system as the map of a JSON object, with lower case keys
	 */
	public Map<String, Object> buildJSONMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		ConnectionStatus status = getOverallConnectionStatus();
		ConnectionStatus remoteStatus = getOverallRemoteConnectionStatus();
		map.put("id", uniqueIdentifier);
		map.put("name", name);
		map.put("serial", getSerial());
		map.put("type", storageSystemType == null ? null : storageSystemType.getType());
		map.put("vendor", vendor);
		map.put("location", location == null ? null : location.getSiteLocationName());
		// String.valueOf gives the text "null", not a null value, when the status is null.
		map.put("status", String.valueOf(status));
		// getState is called only on a non-null status.
		map.put("state", status == null ? null : status.getState());
		map.put("remotestatus", String.valueOf(remoteStatus));
		map.put("remotestate", remoteStatus == null ? null : remoteStatus.getState());
		List<Map<String, Object>> conns = new ArrayList<Map<String, Object>>();
		// Each connection contributes its identifier and its own status text.
		for (Connection connection : getConnections()) {
			Map<String, Object> conn = new HashMap<String, Object>();
			conn.put("identifier", connection.getIdentifier());
			conn.put("status", String.valueOf(connection.getConnectionStatus()));
			conns.add(conn);
		}
		map.put("connections", conns);
		return map;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + uniqueIdentifier + ", " + name + "]";
	}
}
