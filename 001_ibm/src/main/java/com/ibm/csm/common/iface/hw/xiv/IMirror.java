/*
 * Drives XIV remote mirroring through named objects: consistency groups by group name and volumes
 * by collections of volume names. Mirrors are created, activated, deactivated, switched in role
 * and deleted, while schedules, intervals and RPOs are changed by separate calls. Every call
 * returns a result object and declares no exception.
 */
package com.ibm.csm.common.iface.hw.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.base.xiv.XIVVolumeIdentification;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryMirrorResult;

import java.util.Collection;

/**
 * The remote mirroring operations of an XIV hardware client: mirrors of consistency groups and
 * volumes, their schedules, roles and RPOs.
 */
public interface IMirror
{
	XIVQueryMirrorResult queryConsistencyGroupMirror(String group);

	XIVQueryMirrorResult queryVolumeMirror(String volume);

	CommandResult activateConsistencyGroupMirror(String group);

	CommandResult activateVolumeMirrors(Collection<String> volumeNames);

	CommandResult createConsistencyGroupMirror(String source, String target, String targetBox);

	/**
	 * The async form adds an RPO and the names of the schedules on both sides to what the sync
	 * form above takes.
	 */
	CommandResult createAsyncConsistencyGroupMirror(String source, String target, String targetBox, int rpo,
			String primaryScheduleName, String secondaryScheduleName);

	/**
	 * Schedules are named objects with an interval; the mirror schedule changes below refer to
	 * them by name.
	 */
	CommandResult createSchedule(String scheduleName, int intervalTime);

	CommandResult deleteSchedule(String scheduleName);

	CommandResult changeScheduleInterval(String scheduleName, int intervalTime);

	CommandResult changeConsistencyGroupMirrorSchedule(String cgName, String schedule);

	CommandResult changeVolumeMirrorSchedule(String volName, String schedule);

	CommandResult changeVolumeMirrorRPO(String volName, int rpo);

	CommandResult changeConsistencyGroupRPO(String cgName, int rpo);

	/**
	 * Source and target volumes come as two collections, and targetBox names the target system.
	 */
	CommandResult createVolumeMirrors(Collection<String> source, Collection<String> target, String targetBox);

	CommandResult createAsyncVolumeMirrors(Collection<String> source, Collection<String> target, String targetBox, int rpo,
			String sourceScheduleName, String targetScheduleName);

	CommandResult deactivateConsistencyGroupMirror(String group);

	CommandResult deactivateVolumeMirrors(Collection<String> volumeNames);

	CommandResult changeConsistencyGroupMirrorRole(String group, XIVMirrorRole role);

	CommandResult changeVolumeMirrorRoles(Collection<String> volumeNames, XIVMirrorRole role);

	CommandResult changeVolumeDesignations(Collection<String> volNames);

	RelationshipResult queryRemoteCopyRelationships(XIVVolumeIdentification[] sources, XIVVolumeIdentification[] targets);

	/**
	 * Each delete has an overload with a forceOnSlave flag; the one-argument forms take no such
	 * flag.
	 */
	CommandResult deleteCGMirror(String group);

	CommandResult deleteCGMirror(String group, boolean forceOnSlave);

	CommandResult deleteVolumeMirrors(Collection<String> volumeNames);

	CommandResult deleteVolumeMirrors(Collection<String> volumeNames, boolean forceOnSlave);
}
