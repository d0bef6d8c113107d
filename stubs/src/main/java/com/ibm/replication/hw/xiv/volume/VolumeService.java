/*
 * Stand-in for the XIV client API (a device client library): the volumes of the in-memory system.
 * Commands answer SUCCESS or the system's completion code.
 */
package com.ibm.replication.hw.xiv.volume;

import com.ibm.replication.hw.xiv.Connection;
import com.ibm.replication.hw.xiv.InMemoryXIV;
import com.ibm.replication.hw.xiv.XIVCommandException;
import com.ibm.replication.hw.xiv.XIVException;

import java.util.ArrayList;
import java.util.Collection;

public class VolumeService {
	private final Connection connection;

	public VolumeService(Connection connection) {
		this.connection = connection;
	}

	/** @return all volumes, snapshots included */
	public Collection<Volume> getVolumes() throws XIVException {
		InMemoryXIV x = connection.system();
		Collection<Volume> list = new ArrayList<Volume>();
		synchronized (InMemoryXIV.class) {
			for (Volume v : x.volumes.values()) {
				list.add(new Volume(v));
			}
		}
		return list;
	}

	/**
	 * @return the volumes of the consistency group, or the volumes and snapshots of the pool
	 */
	public Collection<Volume> getVolumes(VolumeListSearchType type, String name) throws XIVException {
		InMemoryXIV x = connection.system();
		Collection<Volume> list = new ArrayList<Volume>();
		synchronized (InMemoryXIV.class) {
			if (type == VolumeListSearchType.CG) {
				x.consistencyGroup(name);
				for (Volume v : x.volumes.values()) {
					// the group's volumes, and the snapshots of its snap groups
					if (v.isSnapshot() ? name.equals(x.snapGroups.get(v.getSgName())) : name.equals(v.getCgName())) {
						list.add(new Volume(v));
					}
				}
			} else {
				if (!x.pools.containsKey(name)) {
					throw new XIVCommandException("POOL_DOES_NOT_EXIST");
				}
				for (Volume v : x.volumes.values()) {
					if (name.equals(v.getPoolName())) {
						list.add(new Volume(v));
					}
				}
			}
		}
		return list;
	}

	/** Clears the volume's data; it must have no snapshots and no mirror. */
	public String formatVolume(String name) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			Volume v = x.volume(name);
			if ("yes".equals(v.getMirrored())) {
				return "VOLUME_IS_MIRRORED";
			}
			for (Volume s : x.volumes.values()) {
				if (name.equals(s.getMasterName())) {
					return "VOLUME_HAS_SNAPSHOTS";
				}
			}
			v.setUsedCapacity("0");
			v.setModified("no");
			return "SUCCESS";
		}
	}

	public String unlockVolume(String name) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			x.volume(name).setLocked("no");
			return "SUCCESS";
		}
	}
}
