/*
 * Stand-in for the XIV client API (a device client library): the snap groups of the in-memory
 * system. A snap group holds one snapshot of each volume of its consistency group. Commands answer
 * SUCCESS or the system's completion code.
 */
package com.ibm.replication.hw.xiv.snapgroup;

import com.ibm.replication.hw.xiv.Connection;
import com.ibm.replication.hw.xiv.InMemoryXIV;
import com.ibm.replication.hw.xiv.XIVCommandException;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.cg.ConsistencyGroup;
import com.ibm.replication.hw.xiv.event.ChangeType;
import com.ibm.replication.hw.xiv.event.SnapGroupCreatedEvent;
import com.ibm.replication.hw.xiv.event.SnapGroupDeletionPriorityChangedEvent;
import com.ibm.replication.hw.xiv.event.SnapGroupEvent;
import com.ibm.replication.hw.xiv.event.SnapGroupRenameEvent;
import com.ibm.replication.hw.xiv.utils.DeletePriorityType;
import com.ibm.replication.hw.xiv.volume.Volume;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SnapGroupService {
	private static final String SUCCESS = "SUCCESS";

	private final Connection connection;

	public SnapGroupService(Connection connection) {
		this.connection = connection;
	}

	/**
	 * @throws XIVCommandException CONS_GROUP_DOES_NOT_EXIST if there is no such consistency group
	 */
	public Collection<SnapGroup> getSnapGroups(SnapGroupListSearchType type, String cgName) throws XIVException {
		InMemoryXIV x = connection.system();
		Collection<SnapGroup> list = new ArrayList<SnapGroup>();
		synchronized (InMemoryXIV.class) {
			x.consistencyGroup(cgName);
			for (String sg : x.snapGroups.keySet()) {
				List<Volume> snapshots = snapshots(x, sg);
				if (cgName.equals(x.snapGroups.get(sg)) && !snapshots.isEmpty()) {
					boolean locked = true;
					boolean modified = false;
					for (Volume s : snapshots) {
						locked &= s.isLocked();
						modified |= s.isModified();
					}
					Volume first = snapshots.get(0);
					list.add(new SnapGroup(sg, first.getSnapshotTime(), first.getDeletePriority(), locked, modified));
				}
			}
		}
		return list;
	}

	public String createSnapGroup(String cgName) throws XIVException {
		return create(cgName, null, DeletePriorityType.PRIORITY_1);
	}

	public String createSnapGroup(String cgName, String name) throws XIVException {
		return create(cgName, name, DeletePriorityType.PRIORITY_1);
	}

	public String createSnapGroup(String cgName, DeletePriorityType priority) throws XIVException {
		return create(cgName, null, priority);
	}

	public String createSnapGroup(String cgName, String name, DeletePriorityType priority) throws XIVException {
		return create(cgName, name, priority);
	}

	/**
	 * Takes a snapshot of each volume of the group at one time; without a name the group is
	 * named cg.snap_group_NNNNN.
	 */
	private String create(String cgName, String name, DeletePriorityType priority) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			ConsistencyGroup cg = x.consistencyGroup(cgName);
			List<Volume> members = x.members(cgName);
			if (members.isEmpty()) {
				return "CONS_GROUP_EMPTY";
			}
			String id = x.nextID();
			String sg = name != null ? name : String.format("%s.snap_group_%05d", cgName, Integer.parseInt(id));
			if (x.snapGroups.containsKey(sg) || x.volumes.containsKey(sg)) {
				return "SNAPSHOT_GROUP_NAME_EXISTS";
			}
			String now = InMemoryXIV.now();
			x.snapGroups.put(sg, cgName);
			for (Volume master : members) {
				Volume s = new Volume(x.nextID(), master);
				s.setName(String.format("%s.snapshot_%05d", master.getName(), Integer.parseInt(s.getId())));
				s.setMasterId(master.getId());
				s.setMasterName(master.getName());
				s.setSnapshotOf(master.getName());
				s.setSgName(sg);
				s.setSnapshotTime(now);
				s.setDeletePriority(Integer.toString(priority.toInt()));
				s.setLocked("yes");
				s.setModified("no");
				s.setMirrored("no");
				x.volumes.put(s.getName(), s);
			}
			x.fire(new SnapGroupCreatedEvent(x.getSerial(), sg, cg));
			return SUCCESS;
		}
	}

	private static List<Volume> snapshots(InMemoryXIV x, String sg) {
		List<Volume> snapshots = new ArrayList<Volume>();
		for (Volume v : x.volumes.values()) {
			if (sg.equals(v.getSgName())) {
				snapshots.add(v);
			}
		}
		return snapshots;
	}

	/** @return the snapshots of the snap group, or null if there is no such snap group */
	private static List<Volume> group(InMemoryXIV x, String sg) {
		return x.snapGroups.containsKey(sg) ? snapshots(x, sg) : null;
	}

	public String deleteSnapGroup(String name) throws XIVException {
		return removeSnapGroup(name, ChangeType.DELETE);
	}

	/** The snapshots stay, on their own. */
	public String disbandSnapGroup(String name) throws XIVException {
		return removeSnapGroup(name, ChangeType.DISBAND);
	}

	/** Removes the snap group with its snapshots (DELETE) or without them (DISBAND). */
	private String removeSnapGroup(String name, ChangeType change) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			List<Volume> snapshots = group(x, name);
			if (snapshots == null) {
				return "SNAPSHOT_GROUP_BAD_NAME";
			}
			for (Volume s : snapshots) {
				if (change == ChangeType.DELETE) {
					x.volumes.remove(s.getName());
				} else {
					s.setSgName("");
				}
			}
			x.snapGroups.remove(name);
			x.fire(new SnapGroupEvent(x.getSerial(), change, name));
			return SUCCESS;
		}
	}

	/** Copies the snap group into a new one of the same time, reported under the new group's name. */
	public String duplicateSnapGroup(String name) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			List<Volume> snapshots = group(x, name);
			if (snapshots == null) {
				return "SNAPSHOT_GROUP_BAD_NAME";
			}
			String cgName = x.snapGroups.get(name);
			String sg = String.format("%s.snap_group_%05d", cgName, Integer.parseInt(x.nextID()));
			x.snapGroups.put(sg, cgName);
			for (Volume s : snapshots) {
				Volume d = new Volume(x.nextID(), s);
				d.setName(String.format("%s.snapshot_%05d", s.getMasterName(), Integer.parseInt(d.getId())));
				d.setSgName(sg);
				x.volumes.put(d.getName(), d);
			}
			x.fire(new SnapGroupEvent(x.getSerial(), ChangeType.DUPLICATE, sg));
			return SUCCESS;
		}
	}

	public String lockSnapGroup(String name) throws XIVException {
		return setLocked(name, true);
	}

	public String unlockSnapGroup(String name) throws XIVException {
		return setLocked(name, false);
	}

	private String setLocked(String name, boolean locked) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			List<Volume> snapshots = group(x, name);
			if (snapshots == null) {
				return "SNAPSHOT_GROUP_BAD_NAME";
			}
			for (Volume s : snapshots) {
				s.setLocked(locked ? "yes" : "no");
			}
			x.fire(new SnapGroupEvent(x.getSerial(), locked ? ChangeType.LOCK : ChangeType.UNLOCK, name));
			return SUCCESS;
		}
	}

	/** Takes the snap group's snapshots again, now. */
	public String overwriteSnapGroup(String cgName, String name) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			x.consistencyGroup(cgName);
			List<Volume> snapshots = group(x, name);
			if (snapshots == null) {
				return "SNAPSHOT_GROUP_BAD_NAME";
			}
			if (!cgName.equals(x.snapGroups.get(name))) {
				return "SNAPSHOT_GROUP_MISMATCH";
			}
			String now = InMemoryXIV.now();
			for (Volume s : snapshots) {
				s.setSnapshotTime(now);
				s.setLocked("yes");
				s.setModified("no");
			}
			x.fire(new SnapGroupEvent(x.getSerial(), ChangeType.OVERWRITE, name));
			return SUCCESS;
		}
	}

	public String renameSnapGroup(String name, String newName) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			List<Volume> snapshots = group(x, name);
			if (snapshots == null) {
				return "SNAPSHOT_GROUP_BAD_NAME";
			}
			if (x.snapGroups.containsKey(newName)) {
				return "SNAPSHOT_GROUP_NAME_EXISTS";
			}
			for (Volume s : snapshots) {
				s.setSgName(newName);
			}
			x.snapGroups.put(newName, x.snapGroups.remove(name));
			x.fire(new SnapGroupRenameEvent(x.getSerial(), name, newName));
			return SUCCESS;
		}
	}

	/** Restores the volumes of the consistency group from the snap group. */
	public String restoreSnapGroup(String name) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			List<Volume> snapshots = group(x, name);
			if (snapshots == null) {
				return "SNAPSHOT_GROUP_BAD_NAME";
			}
			for (Volume s : snapshots) {
				if ("yes".equals(x.volume(s.getMasterName()).getMirrored())) {
					return "VOLUME_IS_MIRRORED";
				}
			}
			// In this stub a restore only checks that no master volume is mirrored and then fires
			// the RESTORE event, so no volume changes here, whereas on a real system the restore
			// writes the snapshots' contents back over the consistency group's volumes.
			x.fire(new SnapGroupEvent(x.getSerial(), ChangeType.RESTORE, name));
			return SUCCESS;
		}
	}

	/** Restores the target snap group, taken of the same consistency group, from the snap group. */
	public String restoreSnapGroup(String name, String targetName) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			List<Volume> snapshots = group(x, name);
			List<Volume> targets = group(x, targetName);
			if (snapshots == null || targets == null) {
				return "SNAPSHOT_GROUP_BAD_NAME";
			}
			if (!x.snapGroups.get(name).equals(x.snapGroups.get(targetName))) {
				return "SNAPSHOT_GROUP_MISMATCH";
			}
			for (Volume t : targets) {
				t.setSnapshotTime(snapshots.get(0).getSnapshotTime());
				t.setModified("no");
			}
			x.fire(new SnapGroupEvent(x.getSerial(), ChangeType.RESTORE, targetName));
			return SUCCESS;
		}
	}

	public String changeSnapGroupPriority(String name, DeletePriorityType priority) throws XIVException {
		InMemoryXIV x = connection.system();
		synchronized (InMemoryXIV.class) {
			List<Volume> snapshots = group(x, name);
			if (snapshots == null || snapshots.isEmpty()) {
				return "SNAPSHOT_GROUP_BAD_NAME";
			}
			int old = Integer.parseInt(snapshots.get(0).getDeletePriority());
			for (Volume s : snapshots) {
				s.setDeletePriority(Integer.toString(priority.toInt()));
			}
			x.fire(new SnapGroupDeletionPriorityChangedEvent(x.getSerial(), name, old, priority.toInt()));
			return SUCCESS;
		}
	}
}
