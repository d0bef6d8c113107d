/*
 * Stand-in for the XIV client API (a device client library): the consistency groups of the
 * in-memory system. Commands answer SUCCESS or the system's completion code.
 */
package com.ibm.replication.hw.xiv.cg;

import com.ibm.replication.hw.xiv.Connection;
import com.ibm.replication.hw.xiv.InMemoryXIV;
import com.ibm.replication.hw.xiv.XIVCommandException;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.event.ChangeType;
import com.ibm.replication.hw.xiv.event.ConsistencyGroupEvent;
import com.ibm.replication.hw.xiv.event.ConsistencyGroupMemberEvent;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;
import com.ibm.replication.hw.xiv.volume.Volume;

import java.util.ArrayList;
import java.util.Collection;

public class ConsistencyGroupService {
	private static final String SUCCESS = "SUCCESS";

	private final Connection connection;

	public ConsistencyGroupService(Connection connection) {
		this.connection = connection;
	}

	public Collection<ConsistencyGroup> getConsistencyGroups() throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			return new ArrayList<ConsistencyGroup>(x.consistencyGroups.values());
		}
	}

	/** @return the group of that name; empty if there is none */
	public Collection<ConsistencyGroup> getConsistencyGroups(String name) throws XIVException {
		InMemoryXIV x = connection.system();
		Collection<ConsistencyGroup> groups = new ArrayList<ConsistencyGroup>();
		synchronized (InMemoryXIV.class) {
			if (x.consistencyGroups.containsKey(name)) {
				groups.add(x.consistencyGroups.get(name));
			}
		}
		return groups;
	}

	public String createConsistencyGroup(String name, String poolName) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			if (!x.pools.containsKey(poolName)) {
				return "POOL_DOES_NOT_EXIST";
			}
			if (x.consistencyGroups.containsKey(name)) {
				return "CONS_GROUP_NAME_EXISTS";
			}
			ConsistencyGroup cg = new ConsistencyGroup(x.nextID(), name);
			x.consistencyGroups.put(name, cg);
			x.fire(new ConsistencyGroupEvent(x.getSerial(), ChangeType.CREATE, cg));
			return SUCCESS;
		}
	}

	/** Only an empty group without a mirror can be deleted. */
	public String deleteConsistencyGroup(String name) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			ConsistencyGroup cg = x.consistencyGroup(name);
			if (!x.members(name).isEmpty()) {
				return "CONS_GROUP_NOT_EMPTY";
			}
			if (RemoteMirroringService.isMirrored(x, name)) {
				return "CONS_GROUP_HAS_MIRROR";
			}
			x.consistencyGroups.remove(name);
			x.snapGroups.values().removeIf(name::equals);
			x.fire(new ConsistencyGroupEvent(x.getSerial(), ChangeType.DELETE, cg));
			return SUCCESS;
		}
	}

	/**
	 * A volume mirrored like the group is added on the remote system too, to the group's peer.
	 */
	public String addVolumeToConsistencyGroup(String cgName, String volumeName) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			ConsistencyGroup cg = x.consistencyGroup(cgName);
			Volume v = x.volume(volumeName);
			if (v.isSnapshot()) {
				return "VOLUME_IS_SNAPSHOT";
			}
			if (!v.getCgName().isEmpty()) {
				return "VOLUME_BELONGS_TO_CG";
			}
			String result = RemoteMirroringService.joinGroup(x, cgName, volumeName);
			if (SUCCESS.equals(result)) {
				join(x, cg, v);
			}
			return result;
		}
	}

	public String removeVolumeFromConsistencyGroup(String volumeName) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			Volume v = x.volume(volumeName);
			if (v.getCgName().isEmpty()) {
				return "VOLUME_NOT_IN_CONS_GROUP";
			}
			RemoteMirroringService.leaveGroup(x, volumeName);
			leave(x, v);
			return SUCCESS;
		}
	}

	/** Puts the volume in the group and reports it. */
	public static void join(InMemoryXIV x, ConsistencyGroup cg, Volume v) {
		v.setCgId(cg.getId());
		v.setCgName(cg.getName());
		x.fire(new ConsistencyGroupMemberEvent(x.getSerial(), ChangeType.ADD, cg, new Volume(v)));
	}

	/** Takes the volume out of its group and reports it. */
	public static void leave(InMemoryXIV x, Volume v) {
		ConsistencyGroup cg = x.consistencyGroups.get(v.getCgName());
		v.setCgId("");
		v.setCgName("");
		// its snapshots leave their snap groups with it
		for (Volume s : x.volumes.values()) {
			if (v.getName().equals(s.getMasterName())) {
				s.setSgName("");
			}
		}
		x.fire(new ConsistencyGroupMemberEvent(x.getSerial(), ChangeType.REMOVE, cg, new Volume(v)));
	}
}
