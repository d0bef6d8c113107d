/*
 * Drives an asynchronous mirroring session between a primary and a secondary storage system,
 * building on XIVRemoteCopyDriver for pair handling and adding a consistency-group mirror with an
 * RPO and a replication schedule on each side. start builds or updates both consistency groups,
 * creates the named schedules and the group mirror, then calls setOptions to align RPO and
 * schedules before starting the group and its pairs by state. setOptions reads the RPO and
 * schedule from the state manager's copy rules and pushes them to the group mirror and to each
 * pair outside the group, retrying an RPO change after the schedule change when the hardware
 * rejects the first order. terminate, destroy and the pair-deletion methods tear down snapshots,
 * groups and schedules, and the RPO-lagging status message is added or removed through the state
 * manager.
 */
package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.base.xiv.XIVSyncState;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryMirrorResult;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapshotResult;
import com.ibm.csm.common.options.RPOOption;
import com.ibm.csm.common.options.RPOXIVOption;
import com.ibm.csm.common.options.ScheduleOption;
import com.ibm.csm.common.options.ScheduleOption.Schedule;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.status.RpoLaggingMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.driver.internal.xiv.AbstractAssimilationLogic;
import com.ibm.csm.server.session.driver.internal.xiv.GlobalMirrorAssimilationLogic;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * deletePair, deletePairs, terminate and destroy run the superclass version first and then add
 * schedule clean-up; the primary and secondary hardware clients, consistency groups and schedule
 * names all come from inherited getters.
 */
public class XIVGMDriver extends XIVRemoteCopyDriver implements MMInterface 
{
	private static final long serialVersionUID = 1L;

//
// The default RPO Value
//
	private final static int RPO_DEFAULT = 30;
	/**
	 * Used by getSchedule when the copy rules hold no SCHEDULE_TYPE option; MIN_INTERVAL is one of
	 * the two schedules that setOptions, start and ScheduleHelper apply by their own name rather
	 * than through the session's named schedules.
	 */
	private final static Schedule DEFAULT_SCHEDULE = Schedule.MIN_INTERVAL;

	
	/**
	 * The three names go unchanged to the superclass; the inherited sessionName, driverName and
	 * sequenceName fields are what deletePairs and the RPO-lagging messages read.
	 */
	public XIVGMDriver(String driverName, String sessionName, String sequenceName)
	{
		super(driverName, sessionName, sequenceName);
	}
	

//
// A mirror is prepared when its RPO state is OK or lagging and it is connected and active.
//
	@Override
	protected boolean isMirrorPrepared(XIVMirror mirror)
	{
		boolean rc = (mirror.getSyncState() == XIVSyncState.RPO_OK || 
					  mirror.getSyncState() == XIVSyncState.RPO_Lagging) &&
					  mirror.isConnected() &&
					  mirror.isActive();

		return rc;
	}

//
// A pair is ready to be added to the consistency group when it is not yet in the
// hardware consistency group, it is preparing and its source state is 6.
//
	@Override
	protected boolean isPairReadyToAddToCG(PairExtended pair, XIVContinuousRelationship relationShip)
	{
		boolean rc;
		
		// Either the stored state or the new state may be Preparing; for example, state Target
		// Available with new state Preparing passes that test. The source-state value is compared
		// exactly as written.
		rc =  !pair.getIsInHWConsistencyGroup() && 
			  ("Preparing".equals(pair.getState()) || "Preparing".equals(pair.getNewState())) &&
		      relationShip.getSourceState() == 6;
		
		return rc;
	}

	@Override
	protected boolean ignoreErrorOnAddToConsistencyGroup(CommandResult pairResult, PairExtended pEx) {
		// Two return codes are ignored for any pair, while LOCAL_PEER_IS_NOT_MASTER and
		// CONS_GROUP_MIRROR_ROLE_MISMATCH are ignored only when the pair's direction differs from
		// the sequence direction. For example, a pair with direction false in a sequence with
		// direction true that returns CONS_GROUP_MIRROR_ROLE_MISMATCH gives true, while the same
		// code with matching directions gives false.
		return "MIRROR_HAS_SYNC_JOB".equals(pairResult.getStringReturnCode()) ||
			   "MIRROR_LAST_SYNC_TIMES_DIFFER".equals(pairResult.getStringReturnCode()) ||   
				(("LOCAL_PEER_IS_NOT_MASTER".equals(pairResult.getStringReturnCode()) ||
				  "CONS_GROUP_MIRROR_ROLE_MISMATCH".equals(pairResult.getStringReturnCode()))
				  && pEx.getDirection() != getSequenceDirection());
	}

	@Override
	public CmdResult[] deletePair(PairLocal pair, CmdFlags flags, String timestamp) 
			throws ControlException 
	{	
		// Schedule names are read before the superclass removes the pair, and the deletion after
		// it uses those captured names.
		String primaryScheduleName = getPrimaryScheduleName();
		String secondaryScheduleName = getSecondaryScheduleName();
		List<CmdResult> results = new ArrayList<CmdResult>();
		
		CmdResult[] r = super.deletePair(pair, flags, timestamp);
		results.addAll(Arrays.asList(r));
		
		// Schedules are removed only when isLastPair() reports true and the pair has left the
		// Defined state; only failed deletions are added, since deleteSchedule returns null for
		// successes.
		if (isLastPair() && !pair.getState().equals("Defined"))
			results.addAll(deleteSchedules(primaryScheduleName, secondaryScheduleName));
		
		return results.toArray(new CmdResult[results.size()]);
	}
	
	@Override
	public CmdResult[] deletePairs(ArrayList<PairLocal> pairs, CmdFlags flags, String timestamp) 
			throws ControlException 
	{
		
		String primaryScheduleName = getPrimaryScheduleName();
		String secondaryScheduleName = getSecondaryScheduleName();
		List<CmdResult> results = new ArrayList<CmdResult>();

		CmdResult[] r = super.deletePairs(pairs, flags, timestamp);
		results.addAll(Arrays.asList(r));
		
		// The count is queried after the superclass deletion has run, and the batch counts as the
		// last pairs when that count equals the number passed in: 3 in the driver with 3 passed
		// gives true, 3 with 2 passed gives false.
		int numPairsInDriver = Repository.pair.findNumPairsInDriver(sessionName, driverName, sequenceName);

		boolean isLastPair = numPairsInDriver == pairs.size();

		// Set when at least one pair in the batch is in a state other than Defined; an all-Defined
		// batch leaves the schedules in place.
		boolean pairsAreNotGMDefined = false;
		for (PairLocal pair: pairs)
			if (!pair.getState().equals("Defined"))
			{
				pairsAreNotGMDefined = true;
				break;
			}
		if (isLastPair && pairsAreNotGMDefined) 
			results.addAll(deleteSchedules(primaryScheduleName, secondaryScheduleName));

		return results.toArray(new CmdResult[results.size()]);
	}

	@Override
	public CmdResult[] terminate(CmdFlags flags, String timestamp) throws ControlException 
	{
		CmdResult[] results;
		CommandResult commandResult;
		CmdResult cmdResult;
		Collection<PairExtended> pairs;
		Collection<PairExtended> pairsInCG;
		XIVQuerySnapshotResult xivQuerySnapshotResult;
		XIVConsistencyGroup xivConsistencyGroup;
		XIVConsistencyGroup xivSecondaryCG;
		IXIVHardwareClient primaryClient;
		IXIVHardwareClient secondaryClient;

		final String METHOD = "terminate";
		Log.entry(this, METHOD);

		Date cmdDate = RMUtil.parseFormattedDate(timestamp);

		ResultPackage resultPack = new ResultPackage(cmdDate);

		// The superclass teardown runs first, and any single failed result ends terminate with all
		// of its results before snapshots, groups or schedules are touched.
		results = super.terminate(flags, timestamp);
		for (CmdResult result : results)
			if (!result.isSuccessful())
				return results;

		xivConsistencyGroup = getPrimaryConsistencyGroup();
		xivSecondaryCG = getSecondaryConsistencyGroup();
		primaryClient = getPrimaryHWClient();
		secondaryClient = getSecondaryHWClient();

		checkCGNameChange(xivConsistencyGroup, xivSecondaryCG);
		
		pairs = getPairsInDriver();
		// pairsInCG is the subset used for the group-removal and group-mirror steps below, while
		// snapshot deletion covers every pair in pairs.
		pairsInCG = PairCollections.getPairsInCG(pairs);

//
// Delete the mirroring snapshots of each volume, then the mirroring snapshot groups.
// Does not use CG.
//
		for (PairExtended pe : pairs)
		{
			// On the primary, each pair's source-volume snapshots are filtered by
			// isMirroringSnapshot and the matching names deleted in one call per pair; the first
			// failing call aborts through returnCmdFailed for all pairs.
			xivQuerySnapshotResult = primaryClient.querySnapshots(getSourceVolumeName(pe));
			Collection<String> volumes = new ArrayList<String>();
			Collection<XIVVolume> snapshots = xivQuerySnapshotResult.getSnapshots();
			for (XIVVolume xivVolume : snapshots)
				if (isMirroringSnapshot(xivVolume))
					volumes.add(xivVolume.getName());
			commandResult = primaryClient.deleteSnapshot(volumes);
			if (!isDeleteSnapshotResultSuccessful(commandResult))
			{
				Log.exit(this, METHOD, "Deleting volume's mirror snapshot on primary storage system failed");
				return returnCmdFailed(pairs, resultPack, commandResult);
			}
		}
		for (PairExtended pe : pairs) 
		{
			// The same pass on the secondary uses each pair's target volume and runs only after
			// every primary deletion has passed.
			xivQuerySnapshotResult = secondaryClient.querySnapshots(getTargetVolumeName(pe));
			Collection<String> volumes = new ArrayList<String>();
			Collection<XIVVolume> snapshots = xivQuerySnapshotResult.getSnapshots();
			for (XIVVolume xivVolume : snapshots)
				if (isMirroringSnapshot(xivVolume))
					volumes.add(xivVolume.getName());
			commandResult = secondaryClient.deleteSnapshot(volumes);
			if (!isDeleteSnapshotResultSuccessful(commandResult))
			{
				Log.exit(this, METHOD, "Deleting volume's mirror snapshot on secondary storage system failed");
				return returnCmdFailed(pairs, resultPack, commandResult);
			}
		}
		
		
		// Snapshot groups are deleted primary first, then secondary, and on the first failure
		// their result arrays are returned as they are instead of going through returnCmdFailed.
		results = deleteMirroringSnapGroups(primaryClient,xivConsistencyGroup);
		for (CmdResult result : results)
			if (!result.isSuccessful()) 
			{
				Log.exit(this, METHOD, "Deleting mirror snapshot group on primary storage system failed");
				return results;
			}
		results = deleteMirroringSnapGroups(secondaryClient,xivSecondaryCG);
		for (CmdResult result : results) 
			if (!result.isSuccessful()) 
			{
				Log.exit(this, METHOD, "Deleting mirror snapshot group on secondary storage system failed");
				return results;
			}
		
//
// Only remove pairs that are in the Consistency Groups.
// That list is maintained in the pairsInCG list.
//
//
// Remove Volumes From Consistency Groups. 
//
		cmdResult = removeVolumesFromCG(pairsInCG, xivConsistencyGroup, cmdDate);
		// A failure here stops terminate before the secondary group is touched, leaving both
		// groups in place.
		if (!cmdResult.isSuccessful()) 
		{
			Log.exit(this, METHOD, "Removing pairs from Consistency Group failed");
			return returnCmdFailed(pairs, resultPack, cmdResult);
		}

		// The secondary removal is judged by its first per-pair result only: CONS_GROUP_IS_SLAVE
		// leads to the recovery below, and any other code aborts.
		commandResult = removeVolumesFromSecondaryCG(pairsInCG, xivSecondaryCG, cmdDate);
//
// If this fails, check and see what the error was and deal with it.
//
		if (!commandResult.isSuccessful()) 
		{
			CommandResult firstPairResult = commandResult.getTheResults()[0];
			// Recovery order matters: the secondary group is made Master, the group mirrors of
			// pairsInCG are deleted, and only then is the removal retried; each step aborts
			// terminate on failure.
			if (!"CONS_GROUP_IS_SLAVE".equals(firstPairResult.getStringReturnCode()))
			{
				Log.exit(this, METHOD, "Removing pairs from Secondary Consistency Group failed");
				return returnCmdFailed(pairs, resultPack, commandResult);
			}
			else
			{
				cmdResult = secondaryClient.changeConsistencyGroupMirrorRole(xivSecondaryCG.getCGroupName(), XIVMirrorRole.Master);
				if (!cmdResult.isSuccessful())
				{
					Log.exit(this, METHOD, "Changing role on Secondary Consistency Group failed");
					return returnCmdFailed(pairs, resultPack, cmdResult);
				}
//
// Delete the consistency group mirrors that have volumes associated with it 
//
				cmdResult = deleteConsistencyGroupMirrors(pairsInCG, cmdDate);
				if (!cmdResult.isSuccessful())
				{
					Log.exit(this, METHOD, "Deleting consistency group mirror failed");
					return returnCmdFailed(pairs, resultPack, cmdResult);
				}
//
// Now need to try and remove the volumes again
//
				cmdResult = removeVolumesFromSecondaryCG(pairsInCG, xivSecondaryCG, cmdDate);
				if (!cmdResult.isSuccessful()) 
				{
					Log.exit(this, METHOD, "Removing pairs from Secondary Consistency Group failed");
					return returnCmdFailed(pairs, resultPack, cmdResult);
				}
			}
		}
		
//
// Delete Primary Consistency Group
//
		cmdResult = deletePrimaryConsistencyGroup(xivConsistencyGroup, cmdDate);
		// The primary group is deleted before the secondary, so a failure on the primary leaves
		// the secondary group undeleted.
		if (!cmdResult.isSuccessful()) 
		{
			Log.exit(this, METHOD, "Deleting Consistency Group on primary storage system failed");
			return returnCmdFailed(pairs, resultPack, cmdResult);
		}
//
// Delete the secondary cg
//
		cmdResult = deleteSecondaryConsistencyGroup(xivSecondaryCG, cmdDate);
		if (!cmdResult.isSuccessful()) 
		{
			Log.exit(this, METHOD, "Deleting Consistency Group on secondary storage system failed");
			return returnCmdFailed(pairs, resultPack, cmdResult);
		}

		// This save of the pair records is reached only after both groups are deleted; every
		// earlier abort leaves through returnCmdFailed or an early return instead.
		updatePairsInDB(pairs);
		
		
		String primaryScheduleName = getPrimaryScheduleName();
		String secondaryScheduleName = getSecondaryScheduleName();		
		
		// At this point results holds the secondary snapshot-group results, all of which passed;
		// schedule deletion failures are appended and do not stop terminate.
		List<CmdResult> r = new ArrayList<CmdResult>(Arrays.asList(results));
		r.addAll(deleteSchedules(primaryScheduleName, secondaryScheduleName));
		
		Log.exit(this, METHOD);
		return r.toArray(new CmdResult[r.size()]);
	}

	/**
	 * Deletes the primary, then the secondary schedule and returns only the failures, so an empty
	 * list means both were deleted, absent or unnamed; for example, a primary that reports
	 * SCHEDULE_DOES_NOT_EXIST and a secondary failing with another code give a one-element list.
	 */
	private List<CmdResult> deleteSchedules(String primaryScheduleName,
			String secondaryScheduleName) {
		List<CmdResult> r = new ArrayList<CmdResult>();
		CommandResult delResult = deleteSchedule(getPrimaryHWClient(), primaryScheduleName);
		if (delResult != null)
			r.add(delResult);
		
		delResult = deleteSchedule(getSecondaryHWClient(), secondaryScheduleName);
		if (delResult != null)
			r.add(delResult);
		return r;
	}

	private CommandResult deleteSchedule(IXIVHardwareClient client, String scheduleName) {
		// A null name skips the call; null is returned for skipped, successful or
		// SCHEDULE_DOES_NOT_EXIST cases, so callers must null-check as deleteSchedules does.
		if (scheduleName != null) {
			CommandResult priResult = client.deleteSchedule(scheduleName);
			if (!priResult.isSuccessful() && !"SCHEDULE_DOES_NOT_EXIST".equals(priResult.getStringReturnCode()) )
				return priResult;
		}
		return null;
	}

	@Override
	public CmdResult[] setOptions() throws ControlException 
	{
		final String METHOD = "setOptions";
		Log.entry(this, METHOD);

		// Both schedule and RPO come from the copy rules at call time, falling back to
		// MIN_INTERVAL and RPO_DEFAULT when the option is absent.
		CopyRules rules = getStateMgr().getCopyRules();
		Schedule newSchedule = getSchedule(rules);
		int desiredRPO = getRPO(rules);
		
		CommandResult changeSchedule;
		IXIVHardwareClient primaryClient = getPrimaryHWClient();
		IXIVHardwareClient secondaryClient = getSecondaryHWClient();
		String primaryCGID = getPrimaryConsistencyGroup().getCGroupName();
		String secondaryCGID = getSecondaryConsistencyGroup().getCGroupName();
		String primaryScheduleName = getPrimaryScheduleName();
		String secondaryScheduleName = getSecondaryScheduleName(); 
		// This query gives the current local and remote RPO and, later, the primary's current
		// schedule name; a failed query ends setOptions with that result alone.
		XIVQueryMirrorResult result = primaryClient.queryConsistencyGroupMirror(primaryCGID);
		
		if (!result.isSuccessful())
		{
			Log.exit(this, METHOD, "Failed to query the CG mirror for inital info: " + result);
			return new CmdResult[] {result};
		}
		
		int currentLocalRPO = result.getMirror().getSpecifiedRpoInSeconds();
		int currentRemoteRPO = result.getMirror().getRemoteRpoInSeconds();
		boolean retryChangeRPO = false;
		
		// The RPO change is sent when either side differs from the desired value; for example,
		// local 30, remote 60 and desired 30 still trigger it.
		if ((currentLocalRPO != desiredRPO) || (currentRemoteRPO != desiredRPO))
		{
			CommandResult changeRPO = primaryClient.changeConsistencyGroupRPO(primaryCGID, desiredRPO);
			if (!changeRPO.isSuccessful()) {
				// As the debug message states, this code is handled by changing the schedule
				// first, so the RPO change is deferred until after the schedule work below; any
				// other failure returns at once.
				if ("INTERVAL_SHOULD_BE_SHORTER_THAN_RPO".equals(changeRPO.getStringReturnCode())) {
					Log.debug(this, METHOD, "Need to change the schedule first");
					retryChangeRPO = true;
				}
				else
				{
					Log.exit(this, METHOD, changeRPO);
					return new CmdResult[] {changeRPO};
				}
			}
		}  //if

		// MIN_INTERVAL and NEVER are applied to both groups under their own schedule names, and no
		// named session schedule is attached or resized in that case.
		if (newSchedule.equals(Schedule.MIN_INTERVAL) || newSchedule.equals(Schedule.NEVER))
		{
			String scheduleName = newSchedule.getSchedule();
			changeSchedule = primaryClient.changeConsistencyGroupMirrorSchedule(primaryCGID, scheduleName);
			if (!changeSchedule.isSuccessful()) 
			{
				Log.exit(this, METHOD, "Failed to change the schedule of the primary: " + changeSchedule);
				return new CmdResult[] {changeSchedule};
			}
			// The primary is changed before the secondary, so a secondary failure leaves the
			// primary already on the new schedule.
			changeSchedule = getSecondaryHWClient().changeConsistencyGroupMirrorSchedule(secondaryCGID, scheduleName);
			if (!changeSchedule.isSuccessful()) 
			{
				Log.exit(this, METHOD, "Failed to change the schedule of the secondary: " + changeSchedule);
				return new CmdResult[] {changeSchedule};
			}
		}
		else
		{
			// For other schedules the session's named schedule is attached to each group only when
			// the mirror names a different one, and it is created with newSchedule's seconds if
			// the hardware reports it missing.
			if (!result.getMirror().getScheduleName().equals(primaryScheduleName))
			{
				CommandResult cr = changeScheduleWithCreateIfNeeded(primaryClient, primaryCGID, primaryScheduleName, newSchedule.getSeconds());
				if (!cr.isSuccessful())
				{
					Log.exit(this, METHOD, "Failed to set schedule back on primary: " + cr);
					return new CmdResult[] {cr};
				}
			}	//if name is not current primary
			
			// The secondary group is queried only in this branch, the one place its current
			// schedule name is needed.
			XIVQueryMirrorResult remoteResult = getSecondaryHWClient().queryConsistencyGroupMirror(secondaryCGID);
			
			if (!remoteResult.isSuccessful())
			{
				Log.exit(this, METHOD, "Failed to query the target CG mirror info: " + remoteResult);
				return new CmdResult[] {remoteResult};
			}
			
			if (!remoteResult.getMirror().getScheduleName().equals(secondaryScheduleName))
			{
				CommandResult cr = changeScheduleWithCreateIfNeeded(getSecondaryHWClient(), secondaryCGID, secondaryScheduleName, newSchedule.getSeconds());
				if (!cr.isSuccessful())
				{
					Log.exit(this, METHOD, "Failed to set schedule back on secondary: " + cr);
					return new CmdResult[] {cr};
				}
			}	//if name is not current secondary
			
//
// Change the interval of the schedule
//

			changeSchedule = primaryClient.changeScheduleInterval(primaryScheduleName, newSchedule.getSeconds());
			
			// The interval is set on both named schedules even when they were just created or
			// already attached, so an existing schedule takes the new seconds; a primary failure
			// skips the secondary.
			if (changeSchedule.isSuccessful())
			{
				changeSchedule = getSecondaryHWClient().changeScheduleInterval(secondaryScheduleName, newSchedule.getSeconds());
				if (!changeSchedule.isSuccessful()) 
				{
					Log.exit(this, METHOD, "Failed to change the interval of the secondary: " + changeSchedule);
					return new CmdResult[] {changeSchedule};
				}
			} 
			else
			{
				Log.exit(this, METHOD, "Failed to change the interval of the primary: " + changeSchedule);
				return new CmdResult[] {changeSchedule};
			}
		}
		
		// The deferred RPO change is retried once, now after the schedule change, and a second
		// failure is returned.
		if (retryChangeRPO)
		{
			CommandResult changeRPO = primaryClient.changeConsistencyGroupRPO(primaryCGID, desiredRPO);
			if (!changeRPO.isSuccessful()) {
				Log.exit(this, METHOD, changeRPO);
				return new CmdResult[] {changeRPO};
			}
		}
		
//
// Change the schedules (and rpo) on each volume not in the CG if necesary
//
		if (newSchedule.equals(Schedule.MIN_INTERVAL) || newSchedule.equals(Schedule.NEVER))
		{
			// From here the local names hold the schedule each pair should use, so MIN_INTERVAL or
			// NEVER replace the named session schedules for the per-pair calls.
			primaryScheduleName = newSchedule.getSchedule();
			secondaryScheduleName = newSchedule.getSchedule();
		}
		
		Collection<PairExtended> pairs = getPairsInDriver();
		Collection<PairExtended> pairsNotInCG = PairCollections.getPairsNotInCG(pairs);
		// direction true sends the pair's source nickname to the primary and its target nickname
		// to the secondary; false swaps them, so primaryClient is given the volume on the primary
		// side.
		boolean direction = getSequenceDirection();
		
//
// Need to make the call at the pair level.  Only change the schedule if the pair is not Defined state.
// Also need to change the RPO if necessary.  Keep track of failures and return those.  
//
		Collection<CmdResult> failureResults = new ArrayList<CmdResult>(0);
			
		// && binds tighter than ||, so a pair is skipped when it is Defined, or when it is Target
		// Available with pending state Tgt_Defined; Target Available with any other pending state
		// is processed.
		for (PairExtended pairEx : pairsNotInCG)
			if (!(pairEx.getState().equals("Defined") || 
				  pairEx.getState().equals("Target Available") && pairEx.getPendingState().equals("Tgt_Defined")))
			{
				boolean retryVolumeChangeRPO = false;
				CommandResult changeVolumeRPO;
				CommandResult changeVolumeSchedule;
				String sourceVolName = direction ? pairEx.getSourceNickname() : pairEx.getTargetNickname();	
				String targetVolName = direction ? pairEx.getTargetNickname() : pairEx.getSourceNickname();
				
				// Unlike the group steps, per-pair failures are collected in failureResults, and
				// the loop goes on to the same pair's schedule and to later pairs.
				changeVolumeRPO = primaryClient.changeVolumeMirrorRPO(sourceVolName, desiredRPO);
				if (!changeVolumeRPO.isSuccessful()) 
				{
					if ("INTERVAL_SHOULD_BE_SHORTER_THAN_RPO".equals(changeVolumeRPO.getStringReturnCode())) 
					{
						Log.debug(this, METHOD, "Need to change the schedule first");
						retryVolumeChangeRPO = true;
					}
					else
					{
						Log.error(this, METHOD, changeVolumeRPO.toString());
						failureResults.add(changeVolumeRPO);
					}
						
//
// Keep processing
//					
				}  // if changeVolume RPO
				
				// The secondary volume's schedule is changed only after the primary succeeded, so
				// a primary failure adds one schedule result for the pair, not two.
				changeVolumeSchedule = primaryClient.changeVolumeMirrorSchedule(sourceVolName, primaryScheduleName);
				if (changeVolumeSchedule.isSuccessful())
				{
					changeVolumeSchedule = secondaryClient.changeVolumeMirrorSchedule(targetVolName, secondaryScheduleName);
					if (!changeVolumeSchedule.isSuccessful())
					{
						Log.error(this, METHOD, "Failed to change the schedule of the secondary target volume: " + changeVolumeSchedule);
						failureResults.add(changeVolumeSchedule);
					} //if secondary changeVolumeSchedule
				}
				else
				{
					Log.error(this, METHOD, "Failed to change the schedule of the primary source volume: " + changeVolumeSchedule);
					failureResults.add(changeVolumeSchedule);
				}	//if primary changeVolumeSchedule
				
				// The deferred per-pair RPO change is retried once after that pair's schedule
				// calls, whether or not they succeeded.
				if (retryVolumeChangeRPO)
				{
					changeVolumeRPO = primaryClient.changeVolumeMirrorRPO(sourceVolName, desiredRPO);
					if (!changeVolumeRPO.isSuccessful()) 
					{
						Log.error(this, METHOD, changeVolumeRPO.toString());
						failureResults.add(changeVolumeRPO);
					}
				}
			}	//if pairEx is not Defined State
		
		Log.exit(this, METHOD);
		
		// null rather than an empty array signals that every per-pair call passed;
		// synchUpRPOAndSchedules checks for it.
		if (failureResults.isEmpty()) return null;
		return failureResults.toArray(new CmdResult[0]);
	}

	/**
	 * Attaches scheduleName to the group mirror; on SCHEDULE_DOES_NOT_EXIST it creates the
	 * schedule with time seconds and attaches again, returning that second attach result. Other
	 * failures are returned unchanged.
	 */
	private CommandResult changeScheduleWithCreateIfNeeded(
			IXIVHardwareClient client, String cgName, String scheduleName, int time) {
		
		final String METHOD = "changeScehdeuleWithCreateIfNeeded";
		Log.entry(this, METHOD, cgName, scheduleName);
		
		CommandResult changeSchedule = client.changeConsistencyGroupMirrorSchedule(cgName, scheduleName);
		
		if (!changeSchedule.isSuccessful()) // something went wrong
		{
			if ("SCHEDULE_DOES_NOT_EXIST".equals(changeSchedule.getStringReturnCode())) // create the missing schedule and retry
			{
				changeSchedule = client.createSchedule(scheduleName, time);
				changeSchedule = client.changeConsistencyGroupMirrorSchedule(cgName, scheduleName);
			}
		}
		Log.exit(this, METHOD);
		return changeSchedule;
	}


	/**
	 * Runs start in a fixed order: resolve Unknown pairs, clear the lagging message, build both
	 * groups, create schedules, create the group mirror, align options, then start the group and
	 * its pairs.
	 */
	@Override
	public CmdResult[] start(CmdFlags flags, String timestamp) throws ControlException 
	{
		final String METHOD = "start";
		CmdResult cmdResult;
		int rpoLocal;
		Schedule schedule;
		final Map<String, Collection<PairExtended>> mapOfPairsByState;
		
		Log.entry(this, METHOD);

		Date cmdDate = RMUtil.parseFormattedDate(timestamp);

		Collection<PairExtended> pairs = getPairsInDriver();

		ResultPackage resultPack = new ResultPackage(cmdDate);

//
// We do not want this driver to be in an unknown state.
//
		Collection<PairExtended> unknownPairs = PairCollections.getPairsByState("Unknown", pairs);

		// After stateCheck the pairs are read again; any still Unknown get message IWNR2053W at
		// cmdDate, and start continues with them.
		if (!unknownPairs.isEmpty())
		{
			Log.debug(this, METHOD, "There are unknown pairs, running state check");
//
// Retrieve information from the HW so the pairs can be set to the proper state.
//
			stateCheck();
			pairs = getPairsInDriver();
			unknownPairs = PairCollections.getPairsByState("Unknown", pairs);
			for (PairExtended pair : unknownPairs)
				pair.setNewMsgID("IWNR2053W", cmdDate);
		}
		removeAnyRpoLaggingMessage();

		try 
		{
			// A ControlException from either group step becomes a failed result built from its
			// message ID and inserts; the secondary group step is skipped when the primary one
			// throws.
			createOrUpdatePrimaryCG(resultPack);
			createOrUpdateSecondaryCG(resultPack);
		} 
		catch (ControlException controlEx) 
		{
			Log.exception(this, METHOD, controlEx);
			Log.exit(this, METHOD);
			return returnCmdFailed(pairs, resultPack, new CmdResult(controlEx.getMessageID(), controlEx.getInserts()));
		}

//
// Get the RPO, schedule and other options to start the GM session
//
		CopyRules rules = getStateMgr().getCopyRules();

		rpoLocal = getRPO(rules);
		schedule = getSchedule(rules);
		
		cmdResult = null;
		
		//If schedule is NEVER or MIN_INTERVAL, this function should only change existing schedule instead of create new schedule with name of NEVER or MIN_INTERVAL
		if (!Schedule.NEVER.equals(schedule) && !Schedule.MIN_INTERVAL.equals(schedule))
		{
			// Named schedules are created only for interval schedules; createSchedule counts
			// SCHEDULE_EXISTS as success after setting the existing schedule's interval.
			cmdResult = createPrimarySchedule(schedule.getSeconds());
			if (!cmdResult.isSuccessful())
			{
				Log.exit(this, METHOD, "Create Primary Schedule failed");
				return returnCmdFailed(pairs, resultPack, cmdResult);
			}
			
			cmdResult = createSecondarySchedule(schedule.getSeconds());
			if (!cmdResult.isSuccessful())
			{
				Log.exit(this, METHOD, "Create Primary Schedule failed");
				return returnCmdFailed(pairs, resultPack, cmdResult);
			}
		}
		
		// The group mirror is created with names from ScheduleHelper, so MIN_INTERVAL or NEVER go
		// by their own names instead of the session schedules created above.
		cmdResult = createAsyncConsistencyGroupMirror(rpoLocal); 
		
		if (!cmdResult.isSuccessful())
		{
			Log.exit(this, METHOD, "Failed to create async cg mirror");
			return returnCmdFailed(pairs, resultPack, cmdResult);
		}
		

		// Option mismatches found here only add messages to resultPack; they do not stop the group
		// and pairs from starting.
		resultPack = synchUpRPOAndSchedules(resultPack);

//
// Start mirroring on the CG
//
		startConsistencyGroupMirror(pairs, cmdDate);

//
// Start the individual pairs by their state.
//
		mapOfPairsByState = PairCollections.getMapOfPairsByState(pairs);

		// Each of these states maps to one start routine; pairs in states other than Defined,
		// Target Available or Suspended are not started here.
		startDefinedPairs(mapOfPairsByState.get("Defined"), cmdDate);
		startTargetAvailableOrSuspendedPairs(mapOfPairsByState.get("Target Available"), cmdDate);
		startTargetAvailableOrSuspendedPairs(mapOfPairsByState.get("Suspended"), cmdDate);
		
		updatePairsInDB(pairs);

		Log.exit(this, METHOD);

		return localCmdExit(pairs, resultPack);
	}


	/**
	 * Calls setOptions and records each failed result as an additional message; a null return
	 * leaves resultPack as it was. Early group-level failures that setOptions returns as a
	 * one-element array are recorded the same way.
	 */
	protected ResultPackage synchUpRPOAndSchedules(ResultPackage resultPack)
			throws ControlException 
	{
//
// setOptions sets the RPO and schedules on the CG and on the pairs.
//
		CmdResult[] results = setOptions();
		if (results != null) 
		{
			for (CmdResult r : results)
				if (!r.isSuccessful())
					resultPack.setAdditionalMsg(r);
		}
		return resultPack;
	}

	private Schedule getSchedule(CopyRules rules) 
	{
		Schedule schedule = DEFAULT_SCHEDULE;

		ScheduleOption option = (ScheduleOption) rules.getOptions().get("SCHEDULE_TYPE");
		
//
// If no schedule option is set, the default schedule is used.
//
		if (null != option)
			schedule = option.getSchedule();
		
		return schedule;
	}

	/**
	 * The RPO entry is cast to RPOOption; a missing entry logs a warning and gives RPO_DEFAULT,
	 * which setOptions then compares with the mirror's RPO in seconds.
	 */
	public int getRPO(CopyRules rules) 
	{
		final String METHOD = "getRPO";

		RPOOption rpo = (RPOOption) rules.getOptions().get("RPO");

		int rpoLocal;
		if (rpo != null)
		{
			rpoLocal = rpo.getDesiredRPO();
		}
		else
		{
			Log.warning(this, METHOD, "getDesiredRPO failed with null.");
			rpoLocal = RPO_DEFAULT;
		}
		return rpoLocal;
	}

	protected CmdResult createPrimarySchedule(int time) 
	{
		String primaryScheduleName = getPrimaryScheduleName();
		IXIVHardwareClient primaryClient = getPrimaryHWClient();
		return createSchedule(time, primaryScheduleName, primaryClient);
	}
	
	protected CmdResult createSecondarySchedule(int time)
	{
		String secondaryScheduleName = getSecondaryScheduleName();
		IXIVHardwareClient secondaryClient = getSecondaryHWClient();
		return createSchedule(time, secondaryScheduleName, secondaryClient);
	}

	/**
	 * On SCHEDULE_EXISTS the existing schedule's interval is set to time and a new result with
	 * message key IWNH1000I is returned; any other result, success or failure, is returned as it
	 * is.
	 */
	private CmdResult createSchedule(int time, String scheduleName, IXIVHardwareClient client) 
	{
		final String METHOD = "createSchedule";
		Log.entry(this, METHOD, scheduleName, time);
		CommandResult result;
		result = client.createSchedule(scheduleName, time);
		if (!result.isSuccessful() && "SCHEDULE_EXISTS".equalsIgnoreCase(result.getStringReturnCode()))
		{
			client.changeScheduleInterval(scheduleName, time);
			Log.exit(this, METHOD, "SCHEDULE_EXISTS");
			return new CmdResult("IWNH1000I", new String[] { });
		}
		Log.exit(this, METHOD, result.getMsgKey());
		return result;
	}
	
	/**
	 * Copy rules and schedule are read once, when the helper is built, and each caller here builds
	 * a new helper so it sees the current options. Only MIN_INTERVAL and NEVER change the names:
	 * with NEVER both getters return NEVER's schedule name, and with an interval schedule they
	 * return the session's primary and secondary schedule names.
	 */
	public class ScheduleHelper 
	{
		CopyRules rules = getStateMgr().getCopyRules();
		Schedule newSchedule = getSchedule(rules);
		
		public String getPrimaryName()
		{
			return buildName(getPrimaryScheduleName());
		}
		
		public String getSecondaryName()
		{
			return buildName(getSecondaryScheduleName());
		}
		
		private String buildName(String name)
		{
			if (Schedule.NEVER.equals(newSchedule) || Schedule.MIN_INTERVAL.equals(newSchedule))
				return newSchedule.getSchedule();
			return name;
		}
	}
	
	/**
	 * Creates the mirror between the primary and secondary groups on the primary client with the
	 * given RPO and secondary box name; if the group already has a mirror, the result's message
	 * key is set to IWNH1000I and its return code is kept.
	 */
	protected CmdResult createAsyncConsistencyGroupMirror(int rpo) throws ControlException 
	{
		final String METHOD = "createAsyncConsistencyGroupMirror";
		Log.entry(this, METHOD, rpo);
		
		IXIVHardwareClient primaryClient = getPrimaryHWClient();
		XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
		XIVConsistencyGroup secondaryGroup = getSecondaryConsistencyGroup();

		ScheduleHelper sh = new ScheduleHelper();
		
		String primaryScheduleName = sh.getPrimaryName();
		String secondaryScheduleName = sh.getSecondaryName();
		String secondaryBoxName = getSecondaryBoxName();

		CommandResult result = primaryClient.createAsyncConsistencyGroupMirror(primaryGroup.getCGroupName(),
				secondaryGroup.getCGroupName(), secondaryBoxName, rpo, primaryScheduleName, secondaryScheduleName);
		if ("CONS_GROUP_HAS_MIRROR".equalsIgnoreCase(result.getStringReturnCode())) 
		{
			Log.debug(this, METHOD, "Consistency group mirror already exists.");
			result.setMsgKey("IWNH1000I");
		}
		Log.exit(this, METHOD, result);
		return result;
	}
	
	/**
	 * stop is carried out by freeze.
	 */
	@Override
	public CmdResult[] stop(CmdFlags flags, String timestamp) throws ControlException {
		return freeze(flags, timestamp);
	}

	@Override
	public CmdResult[] thaw(CmdFlags flags, String timestamp) throws ControlException {
		return null;
	}

	/**
	 * Creates asynchronous volume mirrors for the matched source and target lists with the copy
	 * rules' RPO and the ScheduleHelper names, so new pairs follow the same schedule naming as the
	 * group mirror.
	 */
	@Override
	public CommandResult hwCreatePairs(List<String> sources, List<String> targets, String targetBoxName)
			throws ControlException {
		
		final String METHOD = "hwCreatePairs";
		Log.entry(this, METHOD, getPairTraceString(sources, targets), "TargetBox=" + targetBoxName);
		
		IXIVHardwareClient primaryClient = getPrimaryHWClient();
		CopyRules rules = getStateMgr().getCopyRules();
		int rpo = getRPO(rules);

		ScheduleHelper sh = new ScheduleHelper();
		String primaryScheduleName = sh.getPrimaryName();
		String secondaryScheduleName = sh.getSecondaryName();
		
		CommandResult result = primaryClient.createAsyncVolumeMirrors(sources, targets, targetBoxName, rpo, 
						primaryScheduleName, secondaryScheduleName);		
		
		Log.exit(this, METHOD, result.getMsgKey());
		return result;
	}

	@Override
	protected AbstractAssimilationLogic getAssimilationLogic() 
	{
		return new GlobalMirrorAssimilationLogic(this);
	}

	/**
	 * Applies the desired RPO and the expected schedule to one pair in the same defer-and-retry
	 * order as setOptions, where an INTERVAL_SHOULD_BE_SHORTER_THAN_RPO failure postpones the RPO
	 * change until after the schedule change. The first failure is returned, otherwise a new
	 * CommandResult.
	 */
	public CommandResult changeVolumeSchedule(PairExtended pEx, String currentHwSchedule, int currentRPO, int desiredRPO) 
	{
		final String METHOD = "ChangeVolumeSchedule";
		Log.entry(this, METHOD, desiredRPO);
		CommandResult changeSchedule;
		IXIVHardwareClient primaryClient = getPrimaryHWClient();
		boolean retryChangeRPO = false;

		if (currentRPO != desiredRPO) 
		{
			CommandResult changeRPO = primaryClient.changeVolumeMirrorRPO(getSourceVolumeName(pEx), desiredRPO);
			if (!changeRPO.isSuccessful()) 
			{
				if ("INTERVAL_SHOULD_BE_SHORTER_THAN_RPO".equals(changeRPO.getStringReturnCode())) 
				{
					Log.debug(this, METHOD, "Need to change the schedule first");
					retryChangeRPO = true;
				} 
				else 
				{
					Log.exit(this, METHOD, changeRPO);
					return changeRPO;
				}
			}
		} // if

		// Also need to handle possibly incorrect schedules that are just plain old wrong

		ScheduleHelper sh = new ScheduleHelper();
		String primaryScheduleName = sh.getPrimaryName();
		String secondaryScheduleName = sh.getSecondaryName();

		// Only the primary name is compared, but both volumes are changed when it differs; for
		// example, currentHwSchedule NEVER with an interval schedule configured moves both volumes
		// to the session schedules.
		if (!primaryScheduleName.equals(currentHwSchedule)) 
		{
			Log.debug(this, METHOD, "Changing schedule from " + currentHwSchedule + " to " + primaryScheduleName);
			changeSchedule = primaryClient.changeVolumeMirrorSchedule(getSourceVolumeName(pEx), primaryScheduleName);
			if (!changeSchedule.isSuccessful()) 
			{
				Log.exit(this, METHOD, "Failed to change the schedule of the primary: " + changeSchedule);
				return changeSchedule;
			}
			changeSchedule = getSecondaryHWClient().changeVolumeMirrorSchedule(getTargetVolumeName(pEx),
					secondaryScheduleName);
			if (!changeSchedule.isSuccessful()) 
			{
				Log.exit(this, METHOD, "Failed to change the schedule of the secondary: " + changeSchedule);
				return changeSchedule;
			}
		}

		if (retryChangeRPO) 
		{
			CommandResult changeRPO = primaryClient.changeVolumeMirrorRPO(getSourceVolumeName(pEx), desiredRPO);
			if (!changeRPO.isSuccessful()) 
			{
				Log.exit(this, METHOD, changeRPO);
				return changeRPO;
			}
		}

		Log.exit(this, METHOD, "all success");
		return new CommandResult();
	}

	/**
	 * Schedule names are captured before super.destroy runs, and the returned collection holds the
	 * superclass results plus only the failed schedule deletions.
	 */
	@Override
	public Collection<CmdResult> destroy()
	{
		final String METHOD = "destroy";
		Log.entry(this, METHOD);
		
		String primaryScheduleName = getPrimaryScheduleName();
		String secondaryScheduleName = getSecondaryScheduleName();
		Collection<CmdResult> result = new ArrayList<CmdResult>();
		
		result.addAll(super.destroy());
		result.addAll(deleteSchedules(primaryScheduleName, secondaryScheduleName));
		
		Log.exit(this, METHOD);
		return result;
	}

	/**
	 * The lagging message is removed before recovery is handed to the superclass.
	 */
	@Override
	public CmdResult[] recover(CmdFlags flags, String timestamp) 
	{
		removeAnyRpoLaggingMessage();
		return super.recover(flags, timestamp);
	}


	/**
	 * Adds the message only in the Prepared state; any other state just traces. The message
	 * carries session, sequence and the value from getScheduleFromOptions, which is -1 when no
	 * RPOXIVOption is set.
	 */
	@Override
	protected void handleRpoLagging()
	{
		String METHOD = "handleRpoLagging";
		if (!isPrepared()) 
		{
			Log.trace(this, METHOD, "Session defined or TA, do nothing with RPO lagging.");
			return;
		}
		StateMgr stateMgr = getStateMgr();
		
		int schedule = getScheduleFromOptions();
		
		Log.trace(this, METHOD, "Adding RPO Lagging Message");
		
		stateMgr.addSevereStatusMessage(new RpoLaggingMessage(sessionName, sequenceName, schedule));
	}

	private boolean isPrepared() {
		StateMgr stateMgr = getStateMgr();
		String state = stateMgr.getState();
		return state.equals("Prepared");
	}
	
	/**
	 * Builds the message from the same three arguments as handleRpoLagging and asks the state
	 * manager to remove it; start and recover call this before their own work.
	 */
	@Override
	protected void removeAnyRpoLaggingMessage() {
		StateMgr stateMgr = getStateMgr();
		int schedule = getScheduleFromOptions();
		
		Log.trace(this, "handleRpoOK", "Removing RPO Lagging Message");
		
		stateMgr.removeSevereStatusMessage(new RpoLaggingMessage(sessionName, sequenceName, schedule));
	}

	/**
	 * Reads the option stored under RPOXIVOption.getRPO_TYPE() and returns its desired RPO, or -1
	 * when that option is absent.
	 */
	private final int getScheduleFromOptions() 
	{
		StateMgr stateMgr = getStateMgr();
		RPOXIVOption rpoXivOption = (RPOXIVOption) stateMgr.getCopyRules().getOptions().get(RPOXIVOption.getRPO_TYPE());
		
		if (rpoXivOption == null) return -1;
		
		return rpoXivOption.getDesiredRPO();
	}


	@Override
	public Collection<CmdResult> setUserDefinedCGName(String cgName) throws ControlException {
		return null;
	}

}
