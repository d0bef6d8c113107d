package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.base.xiv.XIVVolumeIdentification;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapshotResult;
import com.ibm.csm.common.policy.flags.CmdFlags;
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
import com.ibm.csm.server.session.events.StateChangeEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Base for XIV remote copy drivers: reacts to hardware mirror events for single pairs and
 * consistency group mirrors, and tears down mirrors, snapshots and groups when pairs are deleted.
 * Subclasses decide when a preparing pair may join the consistency group.
 */
public abstract class XIVRemoteCopyDriver extends XIVBaseDriver implements MMInterface
{

	/**
	 * This method updates the pair state in the case where a consistency 
	 * group mirror is deleted from the underlying hardware.
	 * <p> 
	 * The state to update the pairs in DB to is "Defined". Pairs that are 
	 * already Defined get the message IWNR2072E. On successful housekeeping 
	 * of DB records, this method also returns a StateChangeEvent for the 
	 * PolicyExecutor to handle accordingly. 
	 * <p> 
	 * <pre>
	 * Overall steps involved:
	 * 1. Query HW for existing consistency group mirror.
	 * 2. If mirror is not found, update all pairs in the hardware consistency 
	 *    group to Defined. If a consistency group mirror is found, no pair 
	 *    state updates are made. 
	 * 3. Return StateChangeEvent appropriately. 
	 *    Matching the ALL X State pattern. 
	 * 
	 * In the case where the consistency group mirror is unable to be 
	 * retrieved from the hardware, we will return without housekeeping.
	 * </pre>
	 * @param event XIVConsistencyGroupEvent (eventing framework) which caused this method to be called.
	 * 
	 * @return StateChangeEvent to notify StateMgr/Sequence/PolicyExecutor of a state change to handle accordingly (if non-null). 
	 */
	protected StateChangeEvent handleCGMirrorDeletedEvent(XIVConsistencyGroupEvent event)
	{
		final String METHOD = "handleCGMirroDeletedEvent";
		Log.entry(this, METHOD, event);
		
		StateChangeEvent sce = null;
		
		XIVMirror primaryMirror = null;
		try
		{
			// A failed query returns null with no DB changes, so a query error can never reset
			// pairs to Defined.
			primaryMirror = getPrimaryCGMirrorStatus();
		}
		catch (ControlException controlEx)
		{
			Log.exception(this, METHOD, controlEx);
			return null;
		}

		// One timestamp is shared so every pair updated in this pass carries the same message
		// date.
		Date date = new Date();

		if (primaryMirror == null)
		{
			Log.debug(this, METHOD, "Primary mirror is not found on the hardware.");

			Collection<PairExtended> allPairsInDriver = getPairsInDriver();
			Collection<PairExtended> pairsMarkedAsInCG = PairCollections.getPairsInCG(allPairsInDriver);
			for (PairExtended pEx : pairsMarkedAsInCG)
			{
				pEx.setNewState("Defined");
				pEx.setNewIsConsistent(false);
				pEx.setNewPendingState("");
				pEx.setNewIsShadowing(false);
				pEx.setNewIsInHWConsistencyGroup(false);

				// Tests the state read from the DB, not the new state just set, so only pairs
				// already Defined, or pending Defined, get this message.
				if ("Defined".equals(pEx.getState()) || "Defined".equals(pEx.getPendingState()))
					pEx.setNewMsgID("IWNR2072E", date);
			}
			
			// Pair records are written even when no event is raised below.
			updatePairsInDB(pairsMarkedAsInCG);
			
			// List size comparison mechanism is used: the event is only raised when 
			// every pair in the driver is marked as in the hardware consistency group.
			if (pairsMarkedAsInCG.size() == allPairsInDriver.size())
			{
				// Example: with 4 pairs in the driver and 3 marked in the group, no event is
				// built. The sequence name is followed directly by "Defined".
				sce = new StateChangeEvent("ALL " + getSequenceName() + "Defined");
			}
		}
		else
		{
			Log.debug(this, METHOD, "Mirror Exists, not doing anything for the time being.");
		}
		
		Log.exit(this, METHOD, sce);
		return sce;
	}

	/**
	 * Called only when the hardware reports Preparing or Prepared. A true result puts the pair's
	 * volume mirror into the consistency group.
	 */
	protected abstract boolean isPairReadyToAddToCG(PairExtended pEx, XIVContinuousRelationship relationship);

	@Override
	public StateChangeEvent changePairState(PairLocal pair, Relationship newRelState)
	{
		final String METHOD = "changePairState";
		Log.entry(this, METHOD);

		// Both casts assume XIV relationship objects; any other Relationship type throws
		// ClassCastException.
		XIVVolumeIdentification source = (XIVVolumeIdentification) newRelState.getSource();
		XIVVolumeIdentification target = (XIVVolumeIdentification) newRelState.getTarget();

		Log.trace(this, METHOD, "Relationship Information:",
			new String[] {
				"source: " + source + " (" + source.getName() + ")",
				"target: " + target + " (" + target.getName() + ")",
				"Pair state from DB: " + pair.getState(),
				"Pair pending state from DB: " + pair.getPendingState(),
				"HW event state: " + newRelState.getPairState(),
				"HW state change reason code: " + newRelState.getStateChangeReasonCode(),
				"HW event source state: " + newRelState.getSourceState(),
				"HW event target state: " + newRelState.getTargetState(),
				"Sequence for pair: " + getSequenceName() } );

		StateChangeEvent sce = null;
		XIVContinuousRelationship relationship = (XIVContinuousRelationship) newRelState;
		
		// Ignore state changes for pairs in a hardware consistency group.
		if (pair.getIsInHWConsistencyGroup())
		{
			Log.exit(this, METHOD, "Pair is in the hardware consistency group. Not processing event.");
			return sce;
		}

		// Driver helpers take collections, so pExs must be rebuilt whenever pEx is replaced, as at
		// the requery below.
		PairExtended pEx = new PairExtended(pair);
		Collection<PairExtended> pExs = Collections.singleton(pEx);

		// it's possible to miss an event if the pair was changed multiple times at 
		// the hardware level in a short period of time. This monitor code is a 
		// precautionary measure.
		if (!pEx.getPendingState().equals(relationship.getPairState()) && !pEx.getState().equals(relationship.getPairState())) 
		{
			Log.trace(this, METHOD, "Event was not expected - requerying the hardware to confirm status.");
			
			// When the hardware has no relationship for the pair, processing continues with the
			// state carried by the event.
			Map<PairExtended, XIVContinuousRelationship> hwQueryMap = hwQueryPairsByDirection(pExs, pEx.getDirection());
			
			XIVContinuousRelationship r = hwQueryMap.get(pEx);
			
			if (r == null)
			{
				Log.error(this, METHOD, "Unable to find relationship - an error occurred confirming event.");
			}
			else
			{
				Log.trace(this, METHOD, "Updated relationship info: HW event state: " + r.getPairState());
				relationship = r;
			}

			// Re-reads the pair. If its state differs from the copy taken at entry, another path
			// has already changed it and this event is dropped.
			PairLocal updatedPair = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), getSessionName());
			
			if (!pEx.getState().equals(updatedPair.getState()))
			{
				Log.trace(this, METHOD, "Some other code changed the pair state - dropping event. " + pair.getSourceID());
				return sce;
			}
			
			pEx = new PairExtended(updatedPair);
			pExs = Collections.singleton(pEx);
		}

		XIVMirror secMirror = null;
		try
		{
			// A query failure leaves secMirror null, which every branch below treats as no
			// failover.
			secMirror = getSecondaryMirrorStatus(pEx);
		}
		catch (ControlException cex)
		{
			Log.exception(this, METHOD, cex);
		}

		// Prepared is handled like Preparing. Only Suspended or Target Available pairs are moved
		// to Preparing; other states are left as they are but still checked for joining the group.
		if ("Preparing".equals(relationship.getPairState()) || "Prepared".equals(relationship.getPairState()))
		{
			if ("Suspended".equals(pEx.getState()) || "Target Available".equals(pEx.getState()))
			{
				pEx.setNewState("Preparing");
				pEx.setNewTimestamp("");
				pEx.setNewIsShadowing(true);
				pEx.setNewMsgID("IWNR2077I", new Date());
				pEx.setNewPendingState("Prepared");
			}
			
			// Evaluated even when no state change was set above.
			if (isPairReadyToAddToCG(pEx, relationship))
			{
				Log.debug(this, METHOD, "Adding pair to consistency group...");
				addVolumeMirrorsToCG(pExs, new Date());
			}
		}
		else if (isUnexpectedSuspend(pair, relationship))
		{
			Log.debug(this, METHOD, "Marking pair suspended");
			
			// Checked before the mirror role so a pair already Target Available is never turned
			// back into Suspended.
			if ("Target Available".equals(pEx.getState()))
			{
				Log.debug(this, METHOD, "pair is target available, not changing to suspended.");
			}
			else if (secMirror != null && XIVMirrorRole.Master.equals(secMirror.getCurrentRole())) 
			{
				// lfo has occurred from primary to secondary
				Log.debug(this, METHOD, "looks like failover occurred, changing to target available");
				// A secondary holding the Master role means the roles have switched, so the pair
				// is made Target Available rather than Suspended.
				pEx.setNewState("Target Available");
				pEx.setNewTimestamp("");
				pEx.setNewIsShadowing(false);
				pEx.setNewMsgID("IWNR2746E", new Date());
				pEx.setNewPendingState("");
			}
			else
			{
				pEx.setNewState("Suspended");
				pEx.setNewIsShadowing(false);
				// The suspend message is chosen from the mirror carried by the relationship.
				PairCollections.setSuspendedMessageOnPair(pEx, relationship.getMirror(), new Date());
			}
		}
		else if (isExpectedSuspend(pair, relationship))
		{
			Log.debug(this, METHOD, "Checking if pair is Target Available");
			
			// An expected suspend changes nothing unless the secondary has become Master. Pairs
			// already Target Available are skipped so the failover message is not issued again.
			if (secMirror != null && XIVMirrorRole.Master.equals(secMirror.getCurrentRole()) && !"Target Available".equals(pEx.getState()))
			{
				// The secondary has become master: failover occurred.
				Log.debug(this, METHOD, "looks like failover occurred, changing to target available");
				pEx.setNewState("Target Available");
				pEx.setNewTimestamp("");
				pEx.setNewIsShadowing(false);
				pEx.setNewMsgID("IWNR2746E", new Date());
				pEx.setNewPendingState("");
			}
		}				
		else if (isUnexpectedDefined(pair, relationship))
		{
			Log.debug(this, METHOD, "Marking pair defined");
			// Clears group membership and the new flag as well, so the pair has to be set up again
			// from the start.
			pEx.setNewState("Defined");
			pEx.setNewPendingState("");
			pEx.setNewIsShadowing(false);
			pEx.setNewIsConsistent(false);
			pEx.setNewIsInHWConsistencyGroup(false);
			pEx.setNewIsNew(false);
			pEx.setNewMsgID("IWNR2072E", new Date());
		}

		// An event is built only when the DB update succeeds; otherwise null is returned. It
		// carries the old and new values so listeners can compare them.
		if (updatePairsInDB(pExs))
		{
			sce = new StateChangeEvent(null, 
				pEx.getState(), pEx.getIsConsistent(), pEx.getIsShadowing(), !pEx.getLastResult().isSuccessful(), pEx.getTimestamp(),
				pEx.getNewState(), pEx.getNewIsConsistent(), pEx.getNewIsShadowing(), pEx.isNewMsgIDSuccess(), pEx.getNewTimestamp());
		}
			
		Log.exit(this, METHOD);
		return sce;
	}
	
	protected boolean isExpectedSuspend(PairLocal pair, XIVContinuousRelationship newRelState)
	{
		// Both the DB and the hardware already report Suspended, so nothing is new.
		return "Suspended".equals(pair.getState()) && "Suspended".equals(newRelState.getPairState());
	}

	protected boolean isUnexpectedSuspend(PairLocal pair, XIVContinuousRelationship newRelState)
	{
		// A disconnected link counts as suspended even when the hardware state string is something
		// else.
		boolean relationshipIsSuspended = "Suspended".equals(newRelState.getPairState()) || !newRelState.isConnected();
		if (!relationshipIsSuspended)
			return false;

		//
		//  It is suspended.  See if we already knew that.
		//
		return !"Defined".equals(pair.getState()) && !"Suspended".equals(pair.getState()) && !"Suspended".equals(pair.getPendingState()) && !"Defined".equals(pair.getPendingState());
	}

	protected boolean isUnexpectedDefined(PairLocal pair, XIVContinuousRelationship relationship)
	{
		// DB state          /   Pending State    / Rel State
		// -------------------------------------------------
		// Defined               any                Defined - expected
		// any                   Defined            Defined - expected
		// Target Available      Tgt_Defined        Defined - expected
		// anything else                            Defined - unexpected
                    
		boolean relationshipIsDefined = "Defined".equals(relationship.getPairState());
		if (!relationshipIsDefined)
			return false;
        
		if ("Target Available".equals(pair.getState()) && "Tgt_Defined".equals(pair.getPendingState()))
		{
			//  Hang on there!  This isn't unexpected since we did a failover to the
			//  secondary site.
			return false;
		}

		if ("Defined".equals(pair.getState()) || "Defined".equals(pair.getPendingState()))
			//  We already knew that...
			return false;

		//  Nope, wasn't anticipated, so we will convert the state to Defined.
		return true;
	}

	@Override
	public CmdResult[] deletePair(PairLocal pair, CmdFlags flags, String timestamp) throws ControlException
	{
		final String METHOD = "deletePair";
		
		Log.entry(this, METHOD, pair.getSourceID(), flags.toString());
		// Wraps the single pair so single and batch deletes share one path.
		ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
		pairs.add(pair);
		return deletePairs(pairs, flags, timestamp);
	}

	@Override
	public CmdResult[] deletePairs(ArrayList<PairLocal> pairs, CmdFlags flags, String timestamp)
		throws ControlException
	{
		final String METHOD = "deletePairs";
		Log.entry(this, METHOD, flags.toString());
		
		// Parsed once; every message and result from this delete uses this date.
		Date cmdDate = RMUtil.parseFormattedDate(timestamp);
		XIVConsistencyGroup xivConsistencyGroup = null;
		XIVConsistencyGroup xivSecondaryCG = null;

		ResultPackage resultPack = new ResultPackage(cmdDate);

		//  Validate the pairs and setup the collection to use during the 
		//  processing.
		ArrayList<PairExtended> pairCollection = new ArrayList<PairExtended>(pairs.size());
		ArrayList<PairExtended> pairsToRemoveFromGroup = new ArrayList<PairExtended>(pairs.size());
		// Defined pairs have no hardware mirror and get their message at once. If every pair is
		// Defined, all hardware work is skipped.
		boolean activePairs = false;
		for (PairLocal pair : pairs)
		{
			PairExtended pEx = new PairExtended(pair);
			pairCollection.add(pEx);

			if (pEx.getIsInHWConsistencyGroup())
				pairsToRemoveFromGroup.add(pEx);

			if ("Defined".equals(pair.getState()))
				pEx.setNewMsgID("IWNR2002I", cmdDate);
			else
				activePairs = true;
		}

		//  Only perform delete processing if there is some actual hardware
		//  work to do.
		if (activePairs)
		{
			//  First remove volumes from the primary and secondary 
			//  consistency groups.
			if (!pairsToRemoveFromGroup.isEmpty())
			{
				// The groups are fetched only when some pair is in the hardware group; otherwise
				// xivConsistencyGroup stays null and the last-pair cleanup below is skipped.
				xivConsistencyGroup = getPrimaryConsistencyGroup();
				xivSecondaryCG = getSecondaryConsistencyGroup();
				
				String primaryGroup = getConsistencyGroupNameByCGID(xivConsistencyGroup);
				// Group names are refreshed from the hardware by group id. The secondary name is
				// refreshed only when the primary name has changed.
				if (!primaryGroup.equals(xivConsistencyGroup.getCGroupName()))
				{
					xivConsistencyGroup.setCGroupName(primaryGroup);
					String secondaryGroup = getConsistencyGroupNameByCGID(xivSecondaryCG);
					xivSecondaryCG.setCGroupName(secondaryGroup);
				}
				// Volumes leave the groups before their mirrors are deactivated. On failure only
				// the pairs that were in a group are reported as failed.
				CmdResult cmdResult = removeVolumesFromCG(pairsToRemoveFromGroup, xivConsistencyGroup, cmdDate);
				if (!cmdResult.isSuccessful())
				{
					Log.exit(this, METHOD, "Removing pair from consistency group failed");
					return returnCmdFailed(pairsToRemoveFromGroup, resultPack, cmdResult);
				}
				
				cmdResult = removeVolumesFromSecondaryCG(pairsToRemoveFromGroup, xivConsistencyGroup, cmdDate);
				if (!cmdResult.isSuccessful())
				{
					Log.exit(this, METHOD, "Removing pair from secondary consistency group failed");
					return returnCmdFailed(pairsToRemoveFromGroup, resultPack, cmdResult);
				}
			}       

			// A soft delete leaves the volume mirrors and snapshots on the hardware.
			if (!flags.getSoftDelete())
			{
				CmdResult cmdResult = deactivateVolumeMirrors(pairCollection, cmdDate);
				if (!cmdResult.isSuccessful())
				{
					Log.exit(this, METHOD, "Deactivating volume mirror failed");
					return returnCmdFailed(pairCollection, resultPack, cmdResult);
				}
				
				// The pair states are stored before returning, so partial progress is kept in the
				// DB.
				if (!deleteVolumeMirrors(pairCollection, cmdDate))
				{
					updatePairsInDB(pairCollection);
					Log.exit(this, METHOD, "Deleting volume mirror failed");
					return (cmdExit(pairCollection, resultPack).toArray(new CmdResult[0]));
				}
				
				IXIVHardwareClient primaryClient = getPrimaryHWClient();
				IXIVHardwareClient secondaryClient = getSecondaryHWClient(); 
				// Snapshots are cleaned on both systems pair by pair. A failure stops the loop,
				// and later pairs are left untouched.
				for (PairExtended pair : pairCollection)
				{
					// The names depend on the sequence direction, so the source name always refers
					// to the volume on the primary client.
					String sourceName = getSourceVolumeName(pair);
					String targetName = getTargetVolumeName(pair); 
					
					XIVQuerySnapshotResult xivQuerySnapshotResult = primaryClient.querySnapshots(sourceName);
					Collection<String> volumes = new ArrayList<String>();
					Collection<XIVVolume> snapshots = xivQuerySnapshotResult.getSnapshots();
					for (XIVVolume xivVolume : snapshots)
					{
						if (isMirroringSnapshot(xivVolume))
						{
							volumes.add(xivVolume.getName());
						}
					}
					// All mirroring snapshots of the volume are deleted in one call. The list may
					// be empty.
					CommandResult commandResult = primaryClient.deleteSnapshot(volumes);
					if (!isDeleteSnapshotResultSuccessful(commandResult))
					{
						Log.exit(this, METHOD, "Deleting volume's mirror snapshot on primary storage system failed");
						return returnCmdFailed(pairCollection, resultPack, cmdResult);
					}
					
					xivQuerySnapshotResult = secondaryClient.querySnapshots(targetName);
					volumes = new ArrayList<String>();
					snapshots = xivQuerySnapshotResult.getSnapshots();
					for (XIVVolume xivVolume : snapshots)
					{
						if (isMirroringSnapshot(xivVolume))
						{
							volumes.add(xivVolume.getName());
						}
					}
					commandResult = secondaryClient.deleteSnapshot(volumes);
					if (!isDeleteSnapshotResultSuccessful(commandResult))
					{
						Log.exit(this, METHOD, "Deleting volume's mirror snapshot on secondary storage system failed");
						return returnCmdFailed(pairCollection, resultPack, cmdResult);
					}
				}
				unlockSecondaryVolumes(pairCollection, cmdDate);
			}

			// Counts pairs from the DB. Example: with 3 pairs in the driver, deleting 3 removes
			// the groups, while deleting 2 keeps them.
			int numPairsInDriver = Repository.pair.findNumPairsInDriver(sessionName, driverName, sequenceName);
			Log.trace(this, METHOD, "NumpairsInDriver: " + numPairsInDriver + " pairs.size(): " + pairs.size());
			boolean isLastPair = numPairsInDriver == pairs.size();
			//  We remove Consistency Groups iff the pairs to be deleted are the last pairs in the driver.
			if (isLastPair && xivConsistencyGroup != null)
			{
			    CmdResult cmdResult = deleteLastPair(pairCollection, xivConsistencyGroup, xivSecondaryCG, cmdDate);
			    if (!cmdResult.isSuccessful())
			    {
			        Log.exit(this, METHOD);
			        return returnCmdFailed(pairCollection, resultPack, cmdResult);
			    }
			}
		}
			
		updatePairsInDB(pairCollection);

		for (PairExtended pEx : pairCollection)
			pEx.setNewMsgID("IWNR2002I", cmdDate);

		boolean sequenceDirection = getSequenceDirection();

		Log.exit(this, METHOD);
		return ResultPackage.cmdExit(pairCollection, true, new ArrayList<>(), cmdDate, sequenceDirection);
	}

	/**
	 * (Internal) naming policy source volume retrieval method based on sequence sync source direction. 
	 * @param pair Current single pair to retrieve source volume name information. (Source Nickname) 
	 * @return String source volume name in the form as recorded in pair table. (Source Nickname)
	 */
	protected String getSourceVolumeName(PairLocal pair)
	{
		// A true direction means the pair's source volume is on the primary. Otherwise the roles
		// are swapped and the target nickname names the primary-side volume.
		if (getSequenceDirection())
		{
			return pair.getSourceNickname();
		}
		return pair.getTargetNickname();
	}
	
	/**
	 * (Internal) naming policy target volume retrieval method based on direction of sequence synchronization.
	 * @param pair Current single pair to retrieve target volume name information. (Target Nickname) 
	 * @return String target volume name in the form as recorded in pair table. (Target Nickname)
	 */
	protected String getTargetVolumeName(PairLocal pair)
	{
		if (!getSequenceDirection())
		{
			return pair.getSourceNickname();
		}
		return pair.getTargetNickname();
	}

	protected boolean isLastPair()
	{
		// Zero or one copyset both count as last.
		int pairs = getStateMgr().getNumCopysets();
		return pairs <= 1;
	}

	/**
	 * Removes the consistency group plumbing once the last pairs of the driver are deleted:
	 * deactivates the consistency group mirror (also at the secondary if any pair is Target Available),
	 * deletes the consistency group mirrors and then the primary and secondary consistency groups.
	 * 
	 * @param pairs Pairs being deleted.
	 * @param xivConsistencyGroup Primary consistency group.
	 * @param xivSecondaryCG Secondary consistency group.
	 * @param cmdDate Date timestamp for command to be associated with.
	 * 
	 * @return CmdResult resulting status information (Success or failed command) for the operation.
	 * @throws ControlException
	 */
	private CmdResult deleteLastPair(ArrayList<PairExtended> pairs, XIVConsistencyGroup xivConsistencyGroup, XIVConsistencyGroup xivSecondaryCG, Date cmdDate)
		throws ControlException
	{
		final String METHOD = "deleteLastPair";

		// Order matters: the group mirror is deactivated, then the mirrors are deleted, then the
		// groups. Any failure returns at once and leaves the later steps undone.
		CmdResult cmdResult = deactivateConsistencyGroupMirror(pairs, xivConsistencyGroup, cmdDate);
		if (!cmdResult.isSuccessful())
		{
			Log.exit(this, METHOD, "Deactivating consistency group failed");
			return cmdResult;
		}

		//  What about the target storage system?  Check to see if we should
		//  deactivate there.
		boolean deactivateCGAtSecondary = false;
		// A single Target Available pair is enough to also deactivate the group mirror at the
		// secondary.
		for (PairExtended pEx : pairs)
		{
			if ("Target Available".equals(pEx.getState()))
				deactivateCGAtSecondary = true;
		}

		if (deactivateCGAtSecondary)
		{
			cmdResult = deactivateConsistencyGroupMirror(pairs, xivSecondaryCG, cmdDate);
			if (!cmdResult.isSuccessful())
			{
				Log.exit(this, METHOD, "Deactivating secondary consistency group failed");
				return cmdResult;
			}
		}

		cmdResult = deleteConsistencyGroupMirrors(pairs, cmdDate);
		if (!cmdResult.isSuccessful())
		{
			Log.exit(this, METHOD, "Deleting consistency group mirror failed");
			return cmdResult;
		}

		cmdResult = deletePrimaryConsistencyGroup(xivConsistencyGroup, cmdDate);
		if (!cmdResult.isSuccessful())
		{
			Log.exit(this, METHOD, "Deleting consistency group on primary storage system failed");
			return cmdResult;
		}

		cmdResult = deleteSecondaryConsistencyGroup(xivSecondaryCG, cmdDate);
		if (!cmdResult.isSuccessful())
		{
			Log.exit(this, METHOD, "Deleting consistency group on secondary storage system failed");
			return cmdResult;
		}
		
		return cmdResult;
	}

	protected void startDefinedPairs(Collection<PairExtended> pairs, Date cmdDate)
		throws ControlException
	{
		final String METHOD = "startDefinedPairs";
		Log.entry(this, METHOD);
		
		// Null or empty input makes no hardware calls.
		if (pairs == null || pairs.isEmpty())
		{
			Log.exit(this, METHOD, "No pairs");
			return;
		}

		// Creation is tried first, then retried after unlocking targets, then after formatting
		// them. Each step acts on the results of the one before.
		createVolumeMirrors(pairs, cmdDate);
		unlockTargetVolumesAndRetryMirrorCreation(pairs, cmdDate);
		formatTargetVolumesAndRetryMirrorCreation(pairs, cmdDate);

		//  Activate only the pairs whose mirror was created and that were not
		//  moved to Defined or Target Available.
		ArrayList<PairExtended> pairsToActivate = new ArrayList<PairExtended>();
		for (PairExtended pEx : pairs)
		{
			// These message ids mark a mirror that was created by the steps above. Pairs that were
			// moved to Defined or Target Available are not activated.
			if (("IWNR2511I".equals(pEx.getMostRecentMsgID()) ||
				"IWNR2510I".equals(pEx.getMostRecentMsgID())) &&
				!"Defined".equals(pEx.getNewState()) &&
				!"Target Available".equals(pEx.getNewState()))
			{
				pairsToActivate.add(pEx);
			}
		}

		// May be called with an empty list.
		activateVolumeMirrors(pairsToActivate, cmdDate);

		Log.exit(this, METHOD);
	}
	
	@Override
	public CmdResult[] createPair(PairLocal pair, CmdFlags flags, String timestamp) throws ControlException
	{
		// The result map is keyed by the pair passed in, so the lookup uses the same instance.
		Map<PairLocal, CmdResult[]> pairResults = createPairs(Collections.singleton(pair), flags, timestamp, null);
		return pairResults.get(pair);
	}
}
