package com.ibm.csm.server.hw.svc;

import com.ibm.csm.common.hw.base.svc.FCFlags;
import com.ibm.csm.common.hw.base.svc.PathFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyFlags;
import com.ibm.csm.common.hw.base.svc.SVCPathIdentification;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.base.svc.SyncFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.svc.SVCClockResult;
import com.ibm.csm.common.hw.results.svc.SVCDetailsResult;
import com.ibm.csm.common.hw.results.svc.SVCEventLogResult;
import com.ibm.csm.common.hw.results.svc.SVCPathQueryResult;
import com.ibm.csm.common.hw.results.svc.SVCSingleVolumeQueryResult;
import com.ibm.csm.common.hw.results.svc.SVCVolumeQueryResult;
import com.ibm.csm.common.iface.hw.svc.IConsistencyGroup;

import java.util.HashMap;
import java.util.List;

/**
 * The cluster status codes below are not contiguous (0, 2, 6, 7, 12, 13), so compare against the
 * named constants rather than treating them as a range.
 */
public interface ISVCHardwareClient extends IConsistencyGroup {
	/**
	 * The SVC Cluster status code (return value of device details) for Unknown
	 */
	public static final int CLUSTER_STATUS_UNKNOWN = 0;
	
	/**
	 * The SVC Cluster status code (return value of device details) for Ok
	 */
	public static final int CLUSTER_STATUS_OK = 2;
	
	/**
	 * The SVC Cluster status code (return value of device details) for Error
	 */
	public static final int CLUSTER_STATUS_ERROR = 6;
	
	/**
	 * The SVC Cluster status code (return value of device details) for NotRecoverableError
	 */
	public static final int CLUSTER_STATUS_NON_RECOVERABLE_ERROR = 7;
	
	/**
	 * The SVC Cluster status code (return value of device details) for No Contact
	 */
	public static final int CLUSTER_STATUS_NO_CONTACT = 12;
	
	/**
	 * The SVC Cluster status code (return value of device details) for Connection Lost
	 */
	public static final int CLUSTER_STATUS_CONNECTION_LOST = 13;

	CommandResult fcCommand(
			FCFlags backupType, 
			SVCVolumeIdentification source,
			SVCVolumeIdentification target);

	/**
	 * Takes arrays of sources and targets in place of the single pair of the overload above.
	 */
	CommandResult fcCommand(
			FCFlags backupType, 
			SVCVolumeIdentification[] source,
			SVCVolumeIdentification[] target);

	/**
	 * Unlike FlashCopy and remote copy, synchronous copy has only this single-pair form.
	 */
	CommandResult syncCopyCommand(
			SyncFlags syncCopyType,
			SVCVolumeIdentification source,
			SVCVolumeIdentification target);

	CommandResult remoteCopyCommand(
			RemoteCopyFlags remoteCopyType,
			SVCVolumeIdentification source, 
			SVCVolumeIdentification target);

	/**
	 * Takes arrays of sources and targets in place of the single pair of the overload above.
	 */
	CommandResult remoteCopyCommand(
			RemoteCopyFlags remoteCopyType, 
			SVCVolumeIdentification[] source, 
			SVCVolumeIdentification[] target);

	RelationshipResult queryRelationship(
			SVCVolumeIdentification source,
			SVCVolumeIdentification target);
	
	/**
	 * Array form of queryRelationship; the two methods below take the same arrays but are named
	 * per copy kind.
	 */
	RelationshipResult queryRelationships(
			SVCVolumeIdentification[] source, 
			SVCVolumeIdentification[] target);

	RelationshipResult queryFlashCopyRelationships(
			SVCVolumeIdentification[] source, 
			SVCVolumeIdentification[] target);

	/**
	 * copyType is a plain int with no enum to constrain it; SVCCommandOptions in this package
	 * defines int COPY_TYPE constants.
	 */
	RelationshipResult queryRemoteCopyRelationships(
			SVCVolumeIdentification[] source,
			SVCVolumeIdentification[] target, 
			int copyType);

	CommandResult pathCommand(PathFlags action, SVCPathIdentification path);

	SVCPathQueryResult queryPath(SVCPathIdentification identification);

	SVCVolumeQueryResult queryVolumes(List<SVCVolumeIdentification> volumes);

	/**
	 * Takes a concrete HashMap, so callers holding another Map type must copy into one; each
	 * option name maps to an array of values.
	 */
	SVCEventLogResult queryEventLog(HashMap<String, String[]> options);
	
	SVCSingleVolumeQueryResult queryVDisk(String name);

	SVCDetailsResult querySystemDetails();

	SVCClockResult querySystemClock();
}
