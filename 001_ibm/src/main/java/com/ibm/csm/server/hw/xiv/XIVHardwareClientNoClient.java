/*
 * Stands in for an XIV hardware client when a system has no working client, so no operation here
 * reaches any hardware. The system name passed to the constructor is the only state. fail() turns
 * that name into a failure result with a fixed message key. Command methods return that
 * CommandResult directly. Query methods copy its key and inserts into the result type they must
 * return, so callers get the same failure from every command and query method. getXivClient
 * returns null and resetBoxIDandName does nothing.
 */
package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.base.xiv.XIVVolumeIdentification;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryConsistencyGroupsResults;
import com.ibm.csm.common.hw.results.xiv.XIVQueryMirrorResult;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapGroupResult;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapshotResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryTimeResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryVolumeResult;
import com.ibm.replication.hw.xiv.XIVClient;

import java.util.Collection;

public class XIVHardwareClientNoClient implements IXIVHardwareClient{

	/**
	 * System name shown in every failure message; it is final and set once in the constructor, so
	 * each result from this object names the same system.
	 */
	private final String name;
	
	/**
	 * sysName is stored as given; nothing checks it, not even for null.
	 */
	public XIVHardwareClientNoClient(String sysName){
		name = sysName;
	}
	/**
	 * Returns null instead of a client, so any caller that goes on to use the result must check
	 * for null first.
	 */
	@Override
	public XIVClient getXivClient() {
		return null;
	}

	/**
	 * Builds a new CommandResult on each call from the fixed key and a one-element insert array
	 * holding the system name. For example, a system named "xiv1" yields the inserts {"xiv1"}. No
	 * result object is shared between calls.
	 */
	private CommandResult fail(){
		return new CommandResult("IWNH1630E", new String[]{name});
	}
	
	/**
	 * Query results are not CommandResults, so the key and inserts of the failure are copied into
	 * a time result. Every query method below copies them the same way.
	 */
	@Override
	public XIVQueryTimeResult queryTimeForXIV() {
		CommandResult temp = fail();
		return new XIVQueryTimeResult(temp.getMsgKey(), temp.getInserts());
	}

	/**
	 * Neither the group nor the volume collection is read, so null or empty arguments get the same
	 * failure as any others.
	 */
	@Override
	public CommandResult addVolumes(XIVConsistencyGroup group, Collection<String> volumes) {return fail();}

	@Override
	public CommandResult createConsistencyGroup(XIVConsistencyGroup group, String poolName) {		
		return fail();
	}

	@Override
	public CommandResult deleteConsistencyGroup(XIVConsistencyGroup group) {		
		return fail();
	}

	@Override
	public CommandResult deleteSnapshot(Collection<String> volumes) {		
		return fail();
	}

	@Override
	public QueryConsistencyGroupResult queryConsistencyGroup(XIVConsistencyGroup group) {
		CommandResult temp = fail();
		return new QueryConsistencyGroupResult(temp.getMsgKey(), temp.getInserts());
	}

	/**
	 * The serial argument is ignored; the failure names the system given at construction, not this
	 * serial.
	 */
	@Override
	public XIVQueryConsistencyGroupsResults queryConsistencyGroups(String serial) {
		CommandResult temp = fail();
		return new XIVQueryConsistencyGroupsResults(temp.getMsgKey(), temp.getInserts());
	}

	@Override
	public XIVQueryVolumeResult queryVolumes(XIVConsistencyGroup group) {
		CommandResult temp = fail();
		return new XIVQueryVolumeResult(temp.getMsgKey(), temp.getInserts());
	}

	@Override
	public CommandResult removeVolumes(XIVConsistencyGroup group, Collection<String> volumes) {
		return fail();
	}

	/**
	 * Like the consistency group operations above, each snap group operation returns the shared
	 * failure without reading its arguments.
	 */
	@Override
	public CommandResult changeSnapGroupDeletionPriority(XIVSnapGroup snapGroup, XIVDeletionPriority priority) {
		return fail();
	}

	@Override
	public CommandResult createSnapGroup(XIVConsistencyGroup group) {
		return fail();
	}

	/**
	 * This overload returns exactly what the single-argument createSnapGroup returns; the extra
	 * snap group changes nothing.
	 */
	@Override
	public CommandResult createSnapGroup(XIVConsistencyGroup group, XIVSnapGroup snapGroup) {
		return fail();
	}

	@Override
	public CommandResult deleteSnapGroup(XIVSnapGroup snapGroup) {
		return fail();
	}

	@Override
	public CommandResult disbandSnapGroup(XIVSnapGroup snapGroup) {
		return fail();
	}

	@Override
	public CommandResult duplicateSnapGroup(XIVSnapGroup snapGroup) {
		return fail();
	}

	@Override
	public CommandResult lockSnapGroup(XIVSnapGroup snapGroup) {
		return fail();
	}

	@Override
	public CommandResult overwriteSnapGroup(XIVSnapGroup snapGroup) {		
		return fail();
	}

	@Override
	public XIVQuerySnapGroupResult querySnapGroups(XIVConsistencyGroup group) {
		CommandResult temp = fail();
		return new XIVQuerySnapGroupResult(temp.getMsgKey(), temp.getInserts());
	}

	@Override
	public CommandResult renameSnapGroup(XIVSnapGroup snapGroup, String newName) {
		return fail();
	}

	@Override
	public CommandResult restoreSnapGroup(XIVSnapGroup snapGroup) {
		return fail();
	}

	/**
	 * Source and target are not compared or read, so passing the same snap group twice gives the
	 * usual failure.
	 */
	@Override
	public CommandResult restoreSnapGroup(XIVSnapGroup source, XIVSnapGroup target) {
		return fail();
	}

	@Override
	public CommandResult unlockSnapGroup(XIVSnapGroup snapGroup) {
		return fail();
	}
	
	@Override
	public CommandResult activateConsistencyGroupMirror(String group) {
		return fail();
	}

	public CommandResult activateVolumeMirror(String volName) {
		return fail();
	}

	@Override
	public CommandResult activateVolumeMirrors(Collection<String> volumeNames) {
		return fail();
	}

	public CommandResult changeConsistencyGroupMirrorDesignation(String group) {
		return fail();
	}

	@Override
	public CommandResult changeConsistencyGroupMirrorRole(String group, XIVMirrorRole role) {
		return fail();
	}

	@Override
	public CommandResult changeConsistencyGroupMirrorSchedule(String cgName, String schedule) {
		return fail();
	}

	/**
	 * rpo is not range checked; zero or negative values fail the same way as any other value.
	 */
	@Override
	public CommandResult changeConsistencyGroupRPO(String cgName, int rpo) {
		return fail();
	}

	@Override
	public CommandResult changeScheduleInterval(String scheduleName, int intervalTime) {
		return fail();
	}

	@Override
	public CommandResult changeVolumeDesignations(Collection<String> volNames) {
		return fail();
	}

	@Override
	public CommandResult changeVolumeMirrorRPO(String volName, int rpo) {
		return fail();
	}
	
	public CommandResult changeVolumeMirrorRole(String volName, XIVMirrorRole mirrorRole) {
		return fail();
	}

	@Override
	public CommandResult changeVolumeMirrorRoles(Collection<String> volumeNames,
			XIVMirrorRole role) {
		return fail();
	}
	
	@Override
	public CommandResult changeVolumeMirrorSchedule(String volName, String schedule) {
		return fail();
	}

	/**
	 * No argument is validated, not the schedule names, the target box or rpo, so the result never
	 * depends on them.
	 */
	@Override
	public CommandResult createAsyncConsistencyGroupMirror(String source, String target, String targetBox, int rpo, String primaryScheduleName, String secondaryScheduleName) {
		return fail();
	}
	
	@Override
	public CommandResult createAsyncVolumeMirrors(Collection<String> source, Collection<String> target, String targetBox, int rpo,
			String sourceScheduleName, String targetScheduleName) {
		return fail();
	}

	@Override
	public CommandResult createConsistencyGroupMirror(String source, String target, String targetBox) {
		return fail();
	}

	@Override
	public CommandResult createSchedule(String scheduleName, int intervalTime) {
		return fail();
	}

	public CommandResult createVolumeMirror(String source, String target, String targetBox) {
		return fail();
	}
	
	@Override
	public CommandResult createVolumeMirrors(Collection<String> source, Collection<String> target, String targetBox) {
		return fail();
	}

	@Override
	public CommandResult deactivateConsistencyGroupMirror(String group) {
		return fail();
	}

	public CommandResult deactivateVolumeMirror(String volName) {
		return fail();
	}
	
	@Override
	public CommandResult deactivateVolumeMirrors(Collection<String> volumeNames) {
		return fail();
	}

	@Override
	public CommandResult deleteCGMirror(String group) {
		return fail();
	}
	
	/**
	 * forceOnSlave makes no difference here; both deleteCGMirror overloads return identical
	 * failures.
	 */
	@Override
	public CommandResult deleteCGMirror(String group, boolean forceOnSlave) {
		return fail();
	}

	@Override
	public CommandResult deleteSchedule(String scheduleName) {
		return fail();
	}

	public CommandResult deleteVolumeMirror(String volName) {
		return fail();
	}	
	
	public CommandResult deleteVolumeMirror(String volName, boolean forceOnSlave) {
		return fail();
	}
	
	@Override
	public CommandResult deleteVolumeMirrors(Collection<String> volumeNames) {
		return fail();
	}
	
	@Override
	public CommandResult deleteVolumeMirrors(Collection<String> volumeNames, boolean forceOnSlave) {
		return fail();
	}

	/**
	 * Mirror queries copy the failure key and inserts into an XIVQueryMirrorResult, the same as
	 * the other queries.
	 */
	@Override
	public XIVQueryMirrorResult queryConsistencyGroupMirror(String group) {
		CommandResult temp = fail();
		return new XIVQueryMirrorResult(temp.getMsgKey(), temp.getInserts());
	}

	@Override
	public XIVQueryMirrorResult queryVolumeMirror(String mirror) {
		CommandResult temp = fail();
		return new XIVQueryMirrorResult(temp.getMsgKey(), temp.getInserts());
	}

	/**
	 * The source and target arrays are never read, so their lengths need not match and either may
	 * be null.
	 */
	@Override
	public RelationshipResult queryRemoteCopyRelationships(XIVVolumeIdentification[] sources, XIVVolumeIdentification[] targets) {
		CommandResult temp = fail();
		return new RelationshipResult(temp.getMsgKey(), temp.getInserts());
	}

	public CommandResult formatVolume(String volumeName) {
		return fail();
	}
	
	@Override
	public CommandResult formatVolumes(Collection<String> volumeNames) {
		return fail();
	}

	@Override
	public XIVQuerySnapshotResult querySnapshots(String volumeName) {
		CommandResult temp = fail();
		return new XIVQuerySnapshotResult(temp.getMsgKey(), temp.getInserts());
	}

	/**
	 * Both queryVolumes overloads and queryVolumesByPool return an XIVQueryVolumeResult that
	 * carries only the failure key and inserts.
	 */
	@Override
	public XIVQueryVolumeResult queryVolumes() {
		CommandResult temp = fail();
		return new XIVQueryVolumeResult(temp.getMsgKey(), temp.getInserts());
	}

	@Override
	public XIVQueryVolumeResult queryVolumesByPool(String poolName) {
		CommandResult temp = fail();
		return new XIVQueryVolumeResult(temp.getMsgKey(), temp.getInserts());
	}

	@Override
	public CommandResult unlockVolumes(Collection<String> volumeNames) {
		return fail();
	}

	/**
	 * Does nothing; the only state is the final system name, which cannot change.
	 */
	@Override
	public void resetBoxIDandName() {
	}

}
