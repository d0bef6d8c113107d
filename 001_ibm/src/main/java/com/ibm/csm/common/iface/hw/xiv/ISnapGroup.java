/*
 * Works on XIV snapshots through snap groups. A snap group is created from a consistency group,
 * optionally after a given snap group, and can then be locked, unlocked, renamed, duplicated,
 * overwritten, restored, disbanded or deleted. Snapshots of single volumes are queried and deleted
 * by volume name.
 */
package com.ibm.csm.common.iface.hw.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapGroupResult;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapshotResult;

import java.util.Collection;

/**
 * The snapshot and snap group operations of an XIV hardware client.
 */
public interface ISnapGroup
{
	CommandResult deleteSnapshot(Collection<String> volumes);

	CommandResult changeSnapGroupDeletionPriority(XIVSnapGroup snapGroup, XIVDeletionPriority priority);

	CommandResult createSnapGroup(XIVConsistencyGroup group);

	CommandResult createSnapGroup(XIVConsistencyGroup group, XIVSnapGroup snapGroup);

	CommandResult deleteSnapGroup(XIVSnapGroup snapGroup);

	CommandResult disbandSnapGroup(XIVSnapGroup snapGroup);

	CommandResult duplicateSnapGroup(XIVSnapGroup snapGroup);

	CommandResult lockSnapGroup(XIVSnapGroup snapGroup);

	CommandResult overwriteSnapGroup(XIVSnapGroup snapGroup);

	XIVQuerySnapGroupResult querySnapGroups(XIVConsistencyGroup group);

	XIVQuerySnapshotResult querySnapshots(String volumeName);

	CommandResult renameSnapGroup(XIVSnapGroup snapGroup, String newName);

	CommandResult restoreSnapGroup(XIVSnapGroup group);

	/**
	 * Takes a second snap group as the target, where the one-argument form above names only the
	 * group.
	 */
	CommandResult restoreSnapGroup(XIVSnapGroup source, XIVSnapGroup target);

	CommandResult unlockSnapGroup(XIVSnapGroup snapGroup);
}
