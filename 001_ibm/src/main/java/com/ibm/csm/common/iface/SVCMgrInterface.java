/*
 * Declares the SVC hardware manager calls, on top of the generic manager and event interfaces it
 * extends. They cover connection mapping, FC, sync and remote copy commands on volumes or
 * consistency groups, path commands and queries, and a refresh of volume information. Volumes pass
 * as SVCVolumeIdentification arrays and paths as SVCPathIdentification, with a flags object
 * choosing each command's variant. Every call may throw CSMException.
 */
package com.ibm.csm.common.iface;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.ConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.CGFlags;
import com.ibm.csm.common.hw.base.svc.FCCGFlags;
import com.ibm.csm.common.hw.base.svc.FCFlags;
import com.ibm.csm.common.hw.base.svc.PathFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCPITRelationship;
import com.ibm.csm.common.hw.base.svc.SVCPathIdentification;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCSyncConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.base.svc.SyncCGFlags;
import com.ibm.csm.common.hw.base.svc.SyncFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.svc.SVCPathQueryResult;
import com.ibm.csm.common.hw.results.svc.SVCServerConfigResults;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.iface.hw.IHwEvents;
import com.ibm.csm.common.iface.hw.IHwMgr;
import java.util.List;

/**
 * The SVC hardware manager: connections, copy, consistency group and path commands on SVC family systems.
 */
public interface SVCMgrInterface extends IHwMgr, IHwEvents
{
	GenericPathStateResult queryAllGenericPaths() throws CSMException;

	ServerMappingResult addHardwareMapping(String[] deviceParms) throws CSMException;

	ServerMappingResult updateHardwareMapping(String[] deviceParms) throws CSMException;

	ServerMappingResult removeHardwareMapping(String serverLocation) throws CSMException;

	/**
	 * Each consistency group command pairs a group with one relationship of the matching kind: PIT
	 * relationships for FC groups, and continuous relationships for sync and remote copy groups.
	 */
	CommandResult fcCGroupCommand(FCCGFlags flags, SVCFCConsistencyGroup cGroup, SVCPITRelationship relationship) throws CSMException;

	CommandResult syncCopyCGroupCommand(SyncCGFlags flags, SVCSyncConsistencyGroup cGroup, SVCContinuousRelationship relationship) throws CSMException;

	/**
	 * The remote copy form names the group as the source and the relationship as the target side.
	 */
	CommandResult remoteCopyConsistencyGroupCommand(RemoteCopyCGFlags flags, SVCRemoteCopyConsistencyGroup sourceCGroup, SVCContinuousRelationship targetCGRelationship) throws CSMException;

	QueryConsistencyGroupResult queryConsistencyGroup(ConsistencyGroup consistencyGroup) throws CSMException;

	/**
	 * Adds CGFlags to the one-argument query of a generic ConsistencyGroup.
	 */
	QueryConsistencyGroupResult queryConsistencyGroup(CGFlags flags, ConsistencyGroup consistencyGroup) throws CSMException;

	/**
	 * Source and target volumes come as separate arrays; syncCopyCommand and queryRelationships
	 * take the same pair.
	 */
	CommandResult fcCommand(FCFlags flags, SVCVolumeIdentification[] sourceVolume, SVCVolumeIdentification[] targetVolume) throws CSMException;

	SVCServerConfigResults queryHardwareMapping() throws CSMException;

	SVCServerConfigResults queryHardwareMapping(boolean showHaInfo) throws CSMException;

	RelationshipResult queryRelationships(SVCVolumeIdentification[] sourceVolumes, SVCVolumeIdentification[] targetVolumes) throws CSMException;

	/**
	 * Takes a batch of paths, while pathCommand acts on one.
	 */
	SVCPathQueryResult queryPaths(SVCPathIdentification[] thePaths) throws CSMException;

	CommandResult syncCopyCommand(SyncFlags flags, SVCVolumeIdentification[] sourceVolumes,SVCVolumeIdentification[] targetVolumes) throws CSMException;

	CommandResult pathCommand(PathFlags flags, SVCPathIdentification sourceName) throws CSMException;

	/**
	 * Volumes are named by id strings in a list, and the reply is the plain CmdResult type.
	 */
	CmdResult updateVolumeInformation(List<String> volIds) throws CSMException;
}

