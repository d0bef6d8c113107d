/*
 * Stand-in for the XIV client API (a device client library): the snapshots of the in-memory system.
 */
package com.ibm.replication.hw.xiv.snapshot;

import com.ibm.replication.hw.xiv.Connection;
import com.ibm.replication.hw.xiv.InMemoryXIV;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.volume.Volume;

import java.util.ArrayList;
import java.util.Collection;

public class SnapshotService {
	private final Connection connection;

	public SnapshotService(Connection connection) {
		this.connection = connection;
	}

	/** @return the snapshots of the master volume */
	public Collection<Snapshot> getSnapshots(String volumeName) throws XIVException {
		InMemoryXIV x = connection.system();
		Collection<Snapshot> list = new ArrayList<Snapshot>();
		synchronized (InMemoryXIV.class) {
			x.volume(volumeName);
			for (Volume v : x.volumes.values()) {
				if (volumeName.equals(v.getMasterName())) {
					list.add(new Snapshot(v));
				}
			}
		}
		return list;
	}

	/** Deletes a snapshot that is not part of a snap group. */
	public String deleteSnapshot(String name) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			Volume v = x.volume(name);
			if (!v.isSnapshot()) {
				return "VOLUME_IS_NOT_A_SNAPSHOT";
			}
			if (!v.getSgName().isEmpty()) {
				return "SNAPSHOT_IS_PART_OF_SNAPSHOT_GROUP";
			}
			x.volumes.remove(name);
			return "SUCCESS";
		}
	}
}
