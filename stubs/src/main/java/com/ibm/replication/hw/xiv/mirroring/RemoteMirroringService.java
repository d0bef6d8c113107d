/*
 * Stand-in for the XIV client API (a device client library): the mirrors of the in-memory system
 * to the other systems of the stand-in, and its schedules. A mirror copies at once when it is
 * activated; the operations on a consistency group mirror apply to the mirrors of its volumes.
 * Commands answer SUCCESS or the system's completion code.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.Connection;
import com.ibm.replication.hw.xiv.InMemoryXIV;
import com.ibm.replication.hw.xiv.XIVCommandException;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.cg.ConsistencyGroupService;
import com.ibm.replication.hw.xiv.event.ChangeType;
import com.ibm.replication.hw.xiv.volume.Volume;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RemoteMirroringService {
	private static final String SUCCESS = "SUCCESS";
	private static final List<MirrorPair> PAIRS = new ArrayList<MirrorPair>();

	private final Connection connection;

	public RemoteMirroringService(Connection connection) {
		this.connection = connection;
	}

	private static MirrorPair find(InMemoryXIV x, MirrorObject o, String name) {
		for (MirrorPair p : PAIRS) {
			if (p.isPeer(x, o, name)) {
				return p;
			}
		}
		return null;
	}

	private static String noMirror(MirrorScope scope) {
		return scope.getMirrorObject() == MirrorObject.Volume ? "VOLUME_NO_MIRROR" : "CONS_GROUP_NO_MIRROR";
	}

	/** @return true if the consistency group of the system is mirrored */
	public static boolean isMirrored(InMemoryXIV x, String cgName) {
		return find(x, MirrorObject.CG, cgName) != null;
	}

	/** @return the mirrors of the volumes of the consistency group mirror's group on side i */
	private static List<MirrorPair> memberPairs(MirrorPair cgPair, int i) {
		List<MirrorPair> pairs = new ArrayList<MirrorPair>();
		for (Volume v : cgPair.systems[i].members(cgPair.peers[i])) {
			MirrorPair p = find(cgPair.systems[i], MirrorObject.Volume, v.getName());
			if (p != null) {
				pairs.add(p);
			}
		}
		return pairs;
	}

	/**
	 * @throws XIVCommandException VOLUME_NO_MIRROR or CONS_GROUP_NO_MIRROR if there is no such mirror
	 */
	public MirrorStatus getMirror(MirrorScope scope) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			MirrorPair p = find(x, scope.getMirrorObject(), scope.getName());
			if (p == null) {
				throw new XIVCommandException(noMirror(scope));
			}
			return p.status(p.side(x));
		}
	}

	public Collection<MirrorStatus> getMirrorsByType(MirrorObject object) throws XIVException {
		InMemoryXIV x = connection.system();
		Collection<MirrorStatus> list = new ArrayList<MirrorStatus>();
		synchronized (InMemoryXIV.class) {
			for (MirrorPair p : PAIRS) {
				if (p.object == object && (p.systems[0] == x || p.systems[1] == x)) {
					list.add(p.status(p.side(x)));
				}
			}
		}
		return list;
	}

	/**
	 * The remote volume must be as large, free of snapshots and formatted; consistency groups
	 * must be empty. The new mirror is inactive.
	 */
	public String createMirror(Mirror m) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			InMemoryXIV t = InMemoryXIV.byName(m.getTargetName());
			String name = m.getLocal().getName();
			if (t == null || t == x) {
				return "TARGET_BAD_NAME";
			}
			if (m.getSyncType() == SyncType.async_interval) {
				if (m.getSchedule() != null && !x.schedules.containsKey(m.getSchedule())) {
					return "SCHEDULE_DOES_NOT_EXIST";
				}
				if (m.getRemoteSchedule() != null && !t.schedules.containsKey(m.getRemoteSchedule())) {
					return "REMOTE_SCHEDULE_DOES_NOT_EXIST";
				}
			}
			if (m.getLocal().getMirrorObject() == MirrorObject.Volume) {
				Volume local = x.volumes.get(name);
				Volume remote = t.volumes.get(m.getRemoteName());
				MirrorPair existing = find(x, MirrorObject.Volume, name);
				if (local == null || local.isSnapshot()) {
					return "VOLUME_BAD_NAME";
				}
				if (existing != null) {
					return existing.roles[existing.side(x)] == Role.Master ? "VOLUME_IS_MASTER" : "VOLUME_IS_SLAVE";
				}
				if (remote == null || remote.isSnapshot()) {
					return "REMOTE_VOLUME_BAD_NAME";
				}
				if (find(t, MirrorObject.Volume, remote.getName()) != null) {
					return "REMOTE_VOLUME_IS_MIRRORED";
				}
				if (!local.getSize().equals(remote.getSize())) {
					return "VOLUME_SIZE_MISMATCH";
				}
				for (Volume s : t.volumes.values()) {
					if (remote.getName().equals(s.getMasterName())) {
						return "REMOTE_VOLUME_HAS_SNAPSHOTS";
					}
				}
				if (!"0".equals(remote.getUsedCapacity())) {
					return "SLAVE_VOLUME_NOT_FORMATTED";
				}
				local.setMirrored("yes");
				remote.setMirrored("yes");
			} else {
				if (!x.consistencyGroups.containsKey(name)) {
					return "CONS_GROUP_BAD_NAME";
				}
				if (isMirrored(x, name)) {
					return "CONS_GROUP_HAS_MIRROR";
				}
				if (!x.members(name).isEmpty()) {
					return "CONS_GROUP_NOT_EMPTY";
				}
				if (!t.consistencyGroups.containsKey(m.getRemoteName())) {
					return "REMOTE_CONS_GROUP_BAD_NAME";
				}
				if (isMirrored(t, m.getRemoteName())) {
					return "REMOTE_CONS_GROUP_HAS_MIRROR";
				}
				if (!t.members(m.getRemoteName()).isEmpty()) {
					return "REMOTE_CONS_GROUP_NOT_EMPTY";
				}
			}
			MirrorPair p = new MirrorPair(x, t, m);
			PAIRS.add(p);
			p.fire(ChangeType.CREATE);
			return SUCCESS;
		}
	}

	/** Runs the operation on the mirror of the scope, and for a group also on its volumes' mirrors. */
	private interface Operation {
		String run(MirrorPair p, int side);
	}

	private String apply(MirrorScope scope, Operation operation) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			MirrorPair p = find(x, scope.getMirrorObject(), scope.getName());
			if (p == null) {
				return noMirror(scope);
			}
			int i = p.side(x);
			String result = operation.run(p, i);
			if (SUCCESS.equals(result) && p.object == MirrorObject.CG) {
				for (MirrorPair member : memberPairs(p, i)) {
					operation.run(member, member.side(x));
				}
			}
			return result;
		}
	}

	private static boolean inMirroredGroup(MirrorPair p, int i) {
		if (p.object != MirrorObject.Volume) {
			return false;
		}
		return isMirrored(p.systems[i], p.systems[i].volumes.get(p.peers[i]).getCgName());
	}

	public String activateMirror(MirrorScope scope) throws XIVException {
		return apply(scope, (p, i) -> {
			if (p.roles[i] != Role.Master) {
				return "LOCAL_PEER_IS_NOT_MASTER";
			}
			if (p.roles[1 - i] != Role.Slave) {
				return "REMOTE_PEER_IS_MASTER";
			}
			if (p.active) {
				return "SYNC_ALREADY_ACTIVE";
			}
			if (scope.getMirrorObject() == MirrorObject.Volume && inMirroredGroup(p, i)) {
				return "VOLUME_BELONGS_TO_MIRRORED_CONS_GROUP";
			}
			p.active = true;
			p.synced = true;
			p.lastSync = InMemoryXIV.now();
			if (p.object == MirrorObject.Volume) {
				Volume slave = p.systems[1 - i].volumes.get(p.peers[1 - i]);
				slave.setUsedCapacity(slave.getCapacity());
			}
			p.fire(ChangeType.ACTIVATED);
			return SUCCESS;
		});
	}

	public String deactivateMirror(MirrorScope scope) throws XIVException {
		return apply(scope, (p, i) -> {
			if (p.roles[i] != Role.Master) {
				return "LOCAL_PEER_IS_NOT_MASTER";
			}
			if (!p.active) {
				return "SYNC_ALREADY_INACTIVE";
			}
			if (scope.getMirrorObject() == MirrorObject.Volume && inMirroredGroup(p, i)) {
				return "VOLUME_BELONGS_TO_MIRRORED_CONS_GROUP";
			}
			p.active = false;
			p.fire(ChangeType.DEACTIVATED);
			return SUCCESS;
		});
	}

	/** @return SUCCESS, or the first failure */
	public String deactivateMirror(Collection<? extends MirrorScope> scopes) throws XIVException {
		String result = SUCCESS;
		for (MirrorScope scope : scopes) {
			String r = deactivateMirror(scope);
			if (SUCCESS.equals(result)) {
				result = r;
			}
		}
		return result;
	}

	/** Only an inactive mirror is deleted; from its slave only with force. */
	public String deleteMirror(MirrorScope scope, boolean forceOnSlave) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			MirrorPair p = find(x, scope.getMirrorObject(), scope.getName());
			if (p == null) {
				return noMirror(scope);
			}
			int i = p.side(x);
			if (p.active) {
				return "MIRROR_IS_ACTIVE";
			}
			if (p.roles[i] == Role.Slave && !forceOnSlave) {
				return "LOCAL_PEER_IS_NOT_MASTER";
			}
			p.fire(ChangeType.DELETE);
			PAIRS.remove(p);
			if (p.object == MirrorObject.Volume) {
				for (int s = 0; s < 2; s++) {
					p.systems[s].volumes.get(p.peers[s]).setMirrored("no");
				}
			}
			return SUCCESS;
		}
	}

	/** Changes the role of the local peer of an inactive mirror that has copied once. */
	public String changeRoles(MirrorScope scope, Role role) throws XIVException {
		return apply(scope, (p, i) -> {
			if (p.roles[i] == role) {
				return SUCCESS;
			}
			if (p.active) {
				return "MIRROR_IS_ACTIVE";
			}
			if (!p.synced) {
				return "MIRROR_IS_INITIAL";
			}
			p.roles[i] = role;
			p.fire(role == Role.Master ? ChangeType.ROLES_TO_MASTER : ChangeType.ROLES_TO_SLAVE);
			return SUCCESS;
		});
	}

	/** Swaps the designations of the two peers. */
	public String changeDesignation(MirrorScope scope) throws XIVException {
		return apply(scope, (p, i) -> {
			Designation local = p.designations[i];
			p.designations[i] = p.designations[1 - i];
			p.designations[1 - i] = local;
			return SUCCESS;
		});
	}

	private static String checkInterval(InMemoryXIV x, String schedule, int rpo) {
		Interval interval = schedule == null ? null : x.schedules.get(schedule);
		return interval != null && interval.getSeconds() >= rpo ? "INTERVAL_SHOULD_BE_SHORTER_THAN_RPO" : SUCCESS;
	}

	public String changeRpo(MirrorScope scope, int rpo, int remoteRpo) throws XIVException {
		return apply(scope, (p, i) -> {
			if (p.syncType != SyncType.async_interval) {
				return "MIRROR_IS_SYNC";
			}
			String check = checkInterval(p.systems[i], p.schedules[i], rpo);
			if (SUCCESS.equals(check)) {
				p.rpos[i] = rpo;
				p.rpos[1 - i] = remoteRpo;
			}
			return check;
		});
	}

	public String changeSchedule(MirrorScope scope, String schedule) throws XIVException {
		return apply(scope, (p, i) -> {
			if (!p.systems[i].schedules.containsKey(schedule)) {
				return "SCHEDULE_DOES_NOT_EXIST";
			}
			String check = checkInterval(p.systems[i], schedule, p.rpos[i]);
			if (SUCCESS.equals(check)) {
				p.schedules[i] = schedule;
			}
			return check;
		});
	}

	public String createSchedule(String name, Interval interval) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			if (x.schedules.containsKey(name)) {
				return "SCHEDULE_EXISTS";
			}
			x.schedules.put(name, interval);
			return SUCCESS;
		}
	}

	public String deleteSchedule(String name) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			if (!x.schedules.containsKey(name)) {
				return "SCHEDULE_DOES_NOT_EXIST";
			}
			for (MirrorPair p : PAIRS) {
				for (int i = 0; i < 2; i++) {
					if (p.systems[i] == x && name.equals(p.schedules[i])) {
						return "SCHEDULE_IS_ASSIGNED";
					}
				}
			}
			x.schedules.remove(name);
			return SUCCESS;
		}
	}

	public String changeScheduleInterval(String name, Interval interval) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			if (!x.schedules.containsKey(name)) {
				return "SCHEDULE_DOES_NOT_EXIST";
			}
			x.schedules.put(name, interval);
			return SUCCESS;
		}
	}

	/**
	 * Checks that a volume may join a consistency group and, when the group is mirrored, puts the
	 * volume's remote peer in the group's remote peer. Called with the system lock held.
	 */
	public static String joinGroup(InMemoryXIV x, String cgName, String volumeName) {
		MirrorPair p = find(x, MirrorObject.CG, cgName);
		if (p == null) {
			return SUCCESS;
		}
		int i = p.side(x);
		MirrorPair v = find(x, MirrorObject.Volume, volumeName);
		if (p.roles[i] == Role.Slave) {
			return "CONS_GROUP_IS_SLAVE";
		}
		if (v == null) {
			return "VOLUME_NO_MIRROR";
		}
		int vi = v.side(x);
		if (v.systems[1 - vi] != p.systems[1 - i] || v.syncType != p.syncType) {
			return "CONS_GROUP_MIRROR_TARGET_MISMATCH";
		}
		if (v.roles[vi] != p.roles[i]) {
			return "CONS_GROUP_MIRROR_ROLE_MISMATCH";
		}
		if (v.designations[vi] != p.designations[i]) {
			return "CONS_GROUP_MIRROR_DESIGNATION_MISMATCH";
		}
		InMemoryXIV t = p.systems[1 - i];
		Volume remote = t.volumes.get(v.peers[1 - vi]);
		if (!remote.getCgName().isEmpty()) {
			return "REMOTE_VOLUME_BELONGS_TO_CG";
		}
		v.active = p.active;
		v.synced |= p.active;
		ConsistencyGroupService.join(t, t.consistencyGroups.get(p.peers[1 - i]), remote);
		return SUCCESS;
	}

	/**
	 * When the volume and its group are mirrored, takes the volume's remote peer out of the group's
	 * remote peer. Called with the system lock held.
	 */
	public static void leaveGroup(InMemoryXIV x, String volumeName) {
		MirrorPair p = find(x, MirrorObject.CG, x.volumes.get(volumeName).getCgName());
		MirrorPair v = find(x, MirrorObject.Volume, volumeName);
		if (p != null && v != null) {
			int vi = v.side(x);
			Volume remote = v.systems[1 - vi].volumes.get(v.peers[1 - vi]);
			if (p.peers[1 - p.side(x)].equals(remote.getCgName())) {
				ConsistencyGroupService.leave(v.systems[1 - vi], remote);
			}
		}
	}
}
