package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public abstract class XIVRemoteCopyDriver extends XIVBaseDriver implements MMInterface {
	
	/**
	 * Lets each subclass decide, per pair, whether a failed add to a consistency group is
	 * tolerated.
	 */
	protected abstract boolean ignoreErrorOnAddToConsistencyGroup(CommandResult result, PairExtended pair);
	
	protected CmdResult removeVolumesFromCG(Collection<PairExtended> pairs, XIVConsistencyGroup xivConsistencyGroup, Date timestamp) {
		final String METHOD = "removeVolumesFromCG";
		Log.entry(this, METHOD, pairs.size());
		
		IXIVHardwareClient primaryClient = getPrimaryHWClient();
		
		// Invokes method on IXIVHardwareCilent that will perform the low level hardware call to XIV
		boolean direction = this.getSequenceDirection();
		Collection<String> sourceVolumes = PairCollections.getVolumeNames(pairs, direction);
		CommandResult result = primaryClient.removeVolumes(xivConsistencyGroup, sourceVolumes);
		
		boolean allSuccessful = true;
		// Check results of the command, and take appropriate action for each pair
		int i=0;
		for(PairExtended pEx : pairs) {
			
			// The per-volume results are read by position, so getVolumeNames must return names in
			// the same order the pairs iterate; i must advance once per pair.
			CommandResult pairResult = result.getTheResults()[i];
			
			if(!pairResult.isSuccessful()) {
								
				// A volume already outside the group counts as removed, but its membership flag is
				// left unchanged and it does not clear allSuccessful.
				if("VOLUME_NOT_IN_CONS_GROUP".equals(pairResult.getStringReturnCode())) {
					Log.debug(this, METHOD,
							"Pair w/ source " + pEx.getSourceNickname() + " failed to remove due to not being in CG, but ignoring");
				}
				else {
				
					allSuccessful = false;
					
					Log.debug(this, METHOD,
							"Pair w/ source " + pEx.getSourceNickname() + " failed to remove from CG with: "
									+ pairResult.getStringReturnCode());				
					
					PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
				}
			
			} else {
				// For the success case, update the consistency group membership
				pEx.setNewIsInHWConsistencyGroup(false);
			}
			
			++i;
		}
		
		// The success message key is set only when every pair was removed or was already outside
		// the group.
		if(allSuccessful) {
			result.setMsgKey("IWNH1000I");
		}
		
		Log.exit(this, METHOD, result);

		return result;
	}
	
	protected CommandResult removeVolumesFromSecondaryCG(Collection<PairExtended> pairs, XIVConsistencyGroup xivConsistencyGroup, Date timestamp) {
		final String METHOD = "removeVolumesFromSecondaryCG";
		Log.entry(this, METHOD, pairs.size());
		
		IXIVHardwareClient secondary = getSecondaryHWClient();
		
		// Invokes method on IXIVHardwareCilent that will perform the low level hardware call to XIV
		boolean direction = this.getSequenceDirection();
		// Volumes on the secondary are the other side of the sequence direction, hence !direction.
		Collection<String> targetVolumes = PairCollections.getVolumeNames(pairs, !direction);
		CommandResult result = secondary.removeVolumes(xivConsistencyGroup, targetVolumes);
		
		// The command failed as a whole without per-volume results, so there is nothing to map
		// back onto pairs; they are returned unchanged.
		if(!result.isSuccessful() && result.getTheResults() == null) {
			Log.exit(this, METHOD, "no valid pair results: " + result);
			return result;
		}
		
		boolean allSuccessful = true;
		// Check results of the command, and take appropriate action for each pair
		int i=0;
		for(PairExtended pEx : pairs) {
			
			CommandResult pairResult = result.getTheResults()[i];
			
			if(!pairResult.isSuccessful()) {

				if("VOLUME_NOT_IN_CONS_GROUP".equals(pairResult.getStringReturnCode())) {
					Log.debug(this, METHOD,
							"Pair w/ source " + pEx.getSourceNickname() + " failed to remove due to not being in CG, but ignoring");
				}
				else {
								
					allSuccessful = false;
					
					Log.debug(this, METHOD,
							"Pair w/ source " + pEx.getSourceNickname() + " failed to remove from CG with: "
									+ pairResult.getStringReturnCode());				
					
					PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
				}
			
			} else {
				// For the success case, update the consistency group membership
				pEx.setNewIsInHWConsistencyGroup(false);
			}
			
			++i;
		}
		
		if(allSuccessful) {
			result.setMsgKey("IWNH1000I");
		}
		
		Log.exit(this, METHOD, result);

		return result;
	}
	
	/**
	 * Removes the given volumes (by name) from the target consistency group.
	 * 
	 * @param client the client to use
	 * @param xivConsistencyGroup the consistency group in which to remove volumes
	 * @param volumes the names of the volumes to remove
	 * @param timestamp the timestamp of the command
	 * @return the command result
	 */
	protected CommandResult removeVolumesFromCG(IXIVHardwareClient client, XIVConsistencyGroup xivConsistencyGroup, Collection<String> volumes,
			Date timestamp) {
		final String METHOD = "removeVolumesFromCG";
		Log.entry(this, METHOD, volumes.size());
		
		// No per-pair bookkeeping is done; the caller interprets the result.
		CommandResult result = client.removeVolumes(xivConsistencyGroup, volumes);
		Log.exit(this, METHOD, result);
		
		return result;
	}
	
	protected CmdResult deleteConsistencyGroupMirrors(Collection<PairExtended> pairs, Date timestamp) {
		final String METHOD = "deleteConsistencyGroupMirrors";
		Log.entry(this, METHOD);
		
		Log.debug(this, METHOD, "Deleting the consistency group mirror at the primary.");
		// Delete CG mirrors at primary, most of the real logic is in this command.
		CommandResult result = hwDeleteConsistencyGroupMirror(pairs, true, timestamp);
		// The secondary is touched only after the primary mirror is gone, and pairs become Defined
		// only after both sides succeed.
		if (!result.isSuccessful()) {
			Log.exit(this, METHOD, "Warning, the deletion of the consistency group mirror failed with: " + result);
			return result;
		}
		
		Log.debug(this, METHOD, "Deleting the consistency group mirror at the secondary");
		// Delete CG mirrors at secondary, most of the real logic is in this command.
		CommandResult secondaryResult = hwDeleteConsistencyGroupMirror(pairs, false, timestamp);
		if (!secondaryResult.isSuccessful()) {
			Log.exit(this, METHOD, "Warning, the deletion of the secondary consistency group mirror failed with: " + secondaryResult);
			return secondaryResult;
		}
		
		// Update the state of the pairs in the user collection.
		for(PairExtended pEx : pairs) {
			pEx.setNewState("Defined");
			pEx.setNewPendingState("");
			pEx.setNewIsShadowing(false);
			pEx.setNewIsConsistent(false);
		}
		
		Log.exit(this, METHOD, result);

		return result;
	}
	
	/**
	 * Deletes the consistency group mirror on one side, with one recovery and one retry.
	 * MIRROR_IS_ACTIVE deactivates first; LOCAL_PEER_IS_NOT_MASTER switches this side to Master
	 * first, and if that reports MIRROR_IS_INITIAL the retry forces deletion on the slave. Any
	 * other code, or a failed recovery step, fails every pair.
	 */
	private CommandResult hwDeleteConsistencyGroupMirror(Collection<PairExtended> pairs, boolean atPrimary, Date timestamp) {
		final String METHOD = "hwDeleteConsistencyGroupMirror";
		Log.entry(this, METHOD);
		
		Log.debug(this, METHOD, "Performing deletion of consistency group mirror (atPrimary = " + atPrimary + ")");
		boolean forceOnSlave = false;
		boolean failure = false;
		boolean retryDeletion = false;
		
		IXIVHardwareClient client = atPrimary ? getPrimaryHWClient() : getSecondaryHWClient();
		XIVConsistencyGroup group = atPrimary ? getPrimaryConsistencyGroup() : getSecondaryConsistencyGroup();
		
		// No hardware call is made when no group is saved for this side, and the pairs are left as
		// they are.
		if(group == null) {
			// This is not a failure. The CG may be null at times, if a CG wasn't created.
			Log.exit(this, METHOD, "No group to delete the cg mirror for, returning success.");
			return new CommandResult();
		}
		
		// Delete the consistency group mirror.
		CommandResult result = client.deleteCGMirror(group.getCGroupName());
	
		if (isMirrorDeletionResultSuccessful(result)) {
			// Have successfully deleted the CG mirror.
			result.setMsgKey("IWNH1000I");				
			
			// Update pair status
			for(PairExtended pEx : pairs) {
				// Pending Tgt_Defined marks the mirror as removed on this side while the pair's
				// main state is still unchanged.
				pEx.setNewPendingState("Tgt_Defined");
				pEx.setNewMsgID("IWNR2013I", timestamp);
				pEx.setNewIsConsistent(false);
			}
		} else if ("MIRROR_IS_ACTIVE".equals(result.getStringReturnCode())) {
			// In this case, try to deactivate first.
			Log.debug(this, METHOD, "Primary cg mirror is reporting active, deactivating now.");
			CommandResult deactResult = client.deactivateConsistencyGroupMirror(group.getCGroupName());
			
			if (isDeactivationResultSuccessful(deactResult)) {
				// The deactivation succeeded, attempt to redrive deletion.
				retryDeletion = true;
			} else {
				// Mark failure
				failure = true;
			}
					
		} else if ("LOCAL_PEER_IS_NOT_MASTER".equals(result.getStringReturnCode())) {
			Log.debug(this, METHOD, "cg mirror is not the master, changing role to be master");
			// In this case, we need to change the role of this pair.
			CommandResult changeRoleResult = client.changeConsistencyGroupMirrorRole(group.getCGroupName(), XIVMirrorRole.Master);
			
			if ("MIRROR_IS_INITIAL".equals(changeRoleResult.getStringReturnCode())) {
				// The hardware reports we need to force delete on slave.
				Log.debug(this, METHOD, "hardware reporting cg is initial, need to delete with force on slave.");
				retryDeletion = true;
				forceOnSlave = true;
				
			} else if (changeRoleResult.isSuccessful()) {
				// The role change worked, at this point we can try to delete again.
				retryDeletion = true;
				
			} else {
				// Mark failure
				failure = true;
			}
		} else {
			// No clue what happened.
			Log.debug(this, METHOD, "Received another error message. Not sure how to handle.");
			// Mark failure.
			failure = true;
		}
		
		if (retryDeletion) {
			Log.debug(this, METHOD, "Attempting to redrive the deletion of the mirror (forceOnSlave = " + forceOnSlave + ")");
			result = client.deleteCGMirror(group.getCGroupName(), forceOnSlave);
			
			if (isMirrorDeletionResultSuccessful(result)) {
				// Have successfully deleted the CG mirror.
				failure = false;
				result.setMsgKey("IWNH1000I");				
				// Update pair status
				for(PairExtended pEx : pairs) {
					pEx.setNewPendingState("Tgt_Defined");
					pEx.setNewMsgID("IWNR2013I", timestamp);
					pEx.setNewIsConsistent(false);
				}
			} else {
				// There was some error redriving the command, mark failure.
				failure = true;
			}
		}
		
		if (failure) {
			Log.debug(this, METHOD, "There was a failure attempting to delete the primary cg mirror");
			for(PairExtended pEx : pairs) {
				// After a failed deactivation or role change, result still holds the first
				// delete's return code, so that code, not the recovery step's, is recorded on
				// every pair.
				PairCollections.setHardwareErrorMessageOnPair(pEx, result.getStringReturnCode(), timestamp);
			}
		}
		
		Log.exit(this, METHOD, result);

		return result;
	}
	
	/**
	 * A mirror that is already gone counts as deleted, so repeating a deletion that partly
	 * succeeded earlier does not fail.
	 */
	protected boolean isMirrorDeletionResultSuccessful(CommandResult result) {
		return result.isSuccessful()
		|| "VOLUME_NO_MIRROR".equals(result.getStringReturnCode())
				|| "CONS_GROUP_NO_MIRROR".equals(result.getStringReturnCode());
	}
	
	/**
	 * Deletes at the primary, then at the secondary, and returns true only if every pair ended
	 * deleted on both sides. For example, with 5 pairs, 4 deleted at the primary and 3 of those at
	 * the secondary, this returns false. A null or empty collection returns true with no hardware
	 * calls.
	 */
	protected boolean deleteVolumeMirrors(Collection<PairExtended> pairs, Date timestamp) {
		final String METHOD = "deleteVolumeMirrors";
		Log.entry(this, METHOD);
		
		if (pairs != null && !pairs.isEmpty()) {
			Log.debug(this, METHOD, "Deleting mirrors at the primary");
			// delete mirrors at the primary
			Collection<PairExtended> successfulPairs = deleteVolumeMirrorsHelper(pairs, true, timestamp);
			Log.debug(this, METHOD, "Deleting mirrors at the secondary");
			// delete mirrors at the secondary
			Collection<PairExtended> successfulSecondaryPairs = deleteVolumeMirrorsHelper(successfulPairs, false, timestamp);
			
			// Keep only the pairs that were deleted at both the primary and the secondary
			successfulPairs.retainAll(successfulSecondaryPairs);
			
			// Mark the fully deleted pairs as defined, skipping those that failed.
			int fullyDeletedCount = 0;
			for(PairExtended pEx : successfulPairs) {
				// The message ID reflects the last command run on the pair, so this checks the
				// secondary outcome.
				if(pEx.isNewMsgIDSuccess()) {
					pEx.setNewState("Defined");
					pEx.setNewPendingState("");
					pEx.setNewIsShadowing(false);
					pEx.setNewIsConsistent(false);
					
					++fullyDeletedCount;
				}

			}
			
			boolean allDeleted = (fullyDeletedCount == pairs.size());
			Log.exit(this, METHOD, allDeleted);

			return allDeleted;
		}
		
		Log.exit(this, METHOD);

		return true;
	}
	
	/**
	 * Deletes volume mirrors on one side and returns the pairs deleted there. Pairs failing with
	 * MIRROR_IS_ACTIVE are deactivated and retried. Those failing with LOCAL_PEER_IS_NOT_MASTER
	 * get the Master role and are retried, or are force-deleted on the slave if the role change
	 * reports MIRROR_IS_INITIAL. Any other failure code is not retried and keeps its error
	 * message.
	 */
	private Collection<PairExtended> deleteVolumeMirrorsHelper(Collection<PairExtended> pairs, boolean atSource, Date timestamp) {
		final String METHOD = "deleteVolumeMirrorsHelper";
		Log.entry(this, METHOD, atSource);
		
		// Attempt deletion of mirrors with force delete turned off, then analyze
		// the results and take further appropriate action.
		hwDeleteVolumeMirrors(pairs, atSource, timestamp, false);

		Collection<PairExtended> successfulPairs = new ArrayList<PairExtended>();
		
		// Create sets for each of the needed different recovery actions
		Collection<PairExtended> pairsToSuspend = new ArrayList<PairExtended>();
		Collection<PairExtended> pairsToChangeRole = new ArrayList<PairExtended>();
		
		// Separate lists for pairs that need to be fixed
		for(PairExtended pEx : pairs) {
			// Successes go into successful pair list
			if(pEx.isNewMsgIDSuccess()) {
				successfulPairs.add(pEx);
				
				// The pending state is set only for the successful ones
				pEx.setNewPendingState("Tgt_Defined");
			} else {
				
				// Take appropriate error recovery action.
				if("MIRROR_IS_ACTIVE".equals(pEx.getHWReturnCode())) {
					// If the pair is active add to appropriate recovery list
					pairsToSuspend.add(pEx);
				} else if("LOCAL_PEER_IS_NOT_MASTER".equals(pEx.getHWReturnCode())) {
					// Each failed pair lands in at most one recovery list, so no pair is deleted
					// twice in one pass.
					pairsToChangeRole.add(pEx);
				}
			}
		}
		
		Collection<PairExtended> reAttemptDeletePairs = new ArrayList<PairExtended>();
		Collection<PairExtended> forceDeleteOnSlavePairs = new ArrayList<PairExtended>();
		
		// If there are any pairs active, let's just suspend them first, the affected pairs will
		// be added to the list of pairs for re-attempting deletion.
		if(!pairsToSuspend.isEmpty()) {
			Log.debug(this, METHOD, "Suspending pairs that are currently active ...");
			deactivateVolumeMirrors(pairsToSuspend, timestamp);
			
			// Pairs whose deactivation failed drop out here and keep the deactivation error.
			for(PairExtended pEx : pairsToSuspend) {
				if(pEx.isNewMsgIDSuccess()) {
					// Add successful retries to the sub-collection
					reAttemptDeletePairs.add(pEx);
				}
			}
			
		}
		
		// If there are any pairs that have the wrong role, let's change their roles,
		// then the affected pairs will be re-added to the list for re-attempting deletion. Will
		// first attempt with force off then follow on with force on for specific failure message.
		if(!pairsToChangeRole.isEmpty()) {
			Log.debug(this, METHOD, "Changing the role of pairs that are currently slaves ...");
			hwChangeRole(pairsToChangeRole, atSource, XIVMirrorRole.Master, timestamp);
			
			for(PairExtended pEx : pairsToChangeRole) {
				if(pEx.isNewMsgIDSuccess()) {
					// Add successful retries to the sub-collection
					reAttemptDeletePairs.add(pEx);
				} else if ("MIRROR_IS_INITIAL".equals(pEx.getHWReturnCode())) {
					forceDeleteOnSlavePairs.add(pEx);
				}
			}			
		}
				
		// After suspension and role changing, re-attempt deletion on those found to be fixable.
		if(!reAttemptDeletePairs.isEmpty()) {
			Log.debug(this, METHOD, "Re-attempting the deletion of pairs that initially failed.");
			hwDeleteVolumeMirrors(reAttemptDeletePairs, true, timestamp, false);
			
			// Figure out which of the reAttemptDelete were successful and fill successful pairs
			for(PairExtended pEx : reAttemptDeletePairs) {
				if(pEx.isNewMsgIDSuccess()) {
					successfulPairs.add(pEx);
					pEx.setNewPendingState("Tgt_Defined");
				}
			}
		}
		
		// Re-attempt with force on slave since an initial mirror was detected.
		if(!forceDeleteOnSlavePairs.isEmpty()) {
			Log.debug(this, METHOD, "Re-attempting the deletion of pairs that initially failed.");
			// Only pairs that hit MIRROR_IS_INITIAL during the role change reach this forced
			// delete.
			hwDeleteVolumeMirrors(forceDeleteOnSlavePairs, false, timestamp, true);
			
			// Figure out which of the forced deletions were successful and fill successful pairs
			for(PairExtended pEx : forceDeleteOnSlavePairs) {
				if(pEx.isNewMsgIDSuccess()) {
					successfulPairs.add(pEx);
					pEx.setNewPendingState("Tgt_Defined");
				}
			}
		}
		
		Log.exit(this, METHOD, "Returning " + successfulPairs.size() + " pairs");

		return successfulPairs;		
	}
	
	private CommandResult hwDeleteVolumeMirrors(Collection<PairExtended> pairs, boolean atSource, Date timestamp, boolean forceOnSlave) {
		final String METHOD = "hwDeleteVolumeMirrors";
		Log.entry(this, METHOD);

		IXIVHardwareClient client = atSource ? getPrimaryHWClient() : getSecondaryHWClient();
		
		boolean direction = this.getSequenceDirection();
		Collection<String> sourceVolumes = null;
		// atSource picks both the client and which side's volume names are sent, so the two always
		// match.
		if(atSource) {
			sourceVolumes = PairCollections.getVolumeNames(pairs, direction);
		} else {
			sourceVolumes = PairCollections.getVolumeNames(pairs, !direction);
		}
		
		CommandResult result = client.deleteVolumeMirrors(sourceVolumes, forceOnSlave);
		
		boolean allSuccess = true;
		// Check results of the command, and take appropriate action for each pair
		int i=0;
		for(PairExtended pEx : pairs) {
			// Results are matched to pairs by position, the same order the names were collected
			// in.
			CommandResult pairResult = result.getTheResults()[i];
			
			if(isMirrorDeletionResultSuccessful(pairResult)) {
				// For the success case
				pEx.setNewMsgID("IWNR2013I", timestamp);
			} else {
				Log.debug(this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname()) + " failed to delete volume mirrors with: " + pairResult.getStringReturnCode());
				PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
				
				allSuccess = false;
			}
			
			++i; // update offset into results
		}
		
		if(allSuccess) {
			result.setMsgKey("IWNH1000I");
		}
		
		Log.exit(this, METHOD, result);

		return result;
	}
	
	protected CmdResult unlockSecondaryVolumes(Collection<PairExtended> pairs, Date timestamp) {
		final String METHOD = "unlockSecondaryVolumes";
		Log.entry(this, METHOD);
		
		IXIVHardwareClient secondaryClient = getSecondaryHWClient();
		
		// Invokes method on IXIVHardwareCilent that will perform the low level hardware call to XIV
		boolean sequenceDir = this.getSequenceDirection();		
		Collection<String> volumes = PairCollections.getVolumeNames(pairs, !sequenceDir);
		CommandResult result = secondaryClient.unlockVolumes(volumes);
		
		// Check results of the command, and take appropriate action for each pair
		int i=0;
		// Failures are only recorded on the pairs; no aggregate message key is set here.
		for(PairExtended pEx : pairs) {
			
			CommandResult pairResult = result.getTheResults()[i];
			
			if(!pairResult.isSuccessful()) {
				
				Log.debug(this, METHOD, "Pair w/ source " + pEx.getSourceNickname() + " failed to unlock secondary volumes with: " + pairResult.getStringReturnCode());
				PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
			}
			
			++i;
		}
		
		Log.exit(this, METHOD, result);

		return result;
	}
	
	/**
	 * Works on volume names only, so no pair state or error message is updated.
	 */
	protected CmdResult unlockSecondaryVolumesByName(Collection<String> volumeNames, Date timestamp) {
		final String METHOD = "unlockSecondaryVolumesByName";
		Log.entry(this, METHOD);
		
		IXIVHardwareClient secondaryClient = getSecondaryHWClient();	
		
		// Unlock the list of secondary volumes
		CommandResult result = secondaryClient.unlockVolumes(volumeNames);
	
		Log.exit(this, METHOD, result);

		return result;
	}
	
	/**
	 * Deletes the primary consistency group and updates the internal pointer
	 * to it.
	 * 
	 * @param xivConsistencyGroup the consistency group to delete
	 * @param cmdDate the timestamp of the command
	 * 
	 * @return the command result
	 * @throws ControlException
	 */
	protected CommandResult deletePrimaryConsistencyGroup(XIVConsistencyGroup xivConsistencyGroup, Date cmdDate) throws ControlException {		
		final String METHOD = "deletePrimaryConsistencyGroup";
		Log.entry(this, METHOD);
		
		IXIVHardwareClient client = getPrimaryHWClient();
		
		CommandResult cmdResult = deleteConsistencyGroup(client, xivConsistencyGroup, cmdDate);
		
		// Update the CG pointers
		if(cmdResult.isSuccessful()) {
			// The saved group is cleared only on success, so a failed delete keeps the reference
			// for a later attempt. Once cleared, hwDeleteConsistencyGroupMirror skips this side.
			savePrimaryConsistencyGroup(null);
		}
				
		Log.exit(this, METHOD, cmdResult);
		
		return cmdResult;
	}
	
	/**
	 * Deletes the secondary consistency group and updates the internal pointer
	 * to it.
	 * 
	 * @param xivConsistencyGroup the consistency group to delete
	 * @param cmdDate the timestamp of the command
	 * 
	 * @return the command result
	 * @throws ControlException
	 */
	protected CommandResult deleteSecondaryConsistencyGroup(XIVConsistencyGroup xivConsistencyGroup, Date cmdDate) throws ControlException {
		final String METHOD = "deleteSecondaryConsistencyGroup";
		Log.entry(this, METHOD);
		
		IXIVHardwareClient client = getSecondaryHWClient();
		
		CommandResult cmdResult = deleteConsistencyGroup(client, xivConsistencyGroup, cmdDate);
		
		// Update the CG pointers
		if(cmdResult.isSuccessful()) {
			// Cleared only on success, as with the primary group.
			saveSecondaryConsistencyGroup(null);
		}
				
		Log.exit(this, METHOD, cmdResult);
		
		return cmdResult;
	}

}
