package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.results.CommandResult;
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
import com.ibm.csm.server.session.driver.internal.xiv.AbstractAssimilationLogic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Remote-copy driver for XIV sequences. Every hardware batch call here is matched to pairs by
 * position, so each result array must hold one entry per pair, in the order the pairs were
 * iterated.
 */
public abstract class XIVRemoteCopyDriver extends XIVBaseDriver implements
		MMInterface {

	@Override
	public <T extends PairLocal> Map<T, CmdResult[]> createPairs(
			Collection<T> pairs, CmdFlags flags, String timestamp,
			CommandStatusListener statusListener) throws ControlException {
		// Pairs not in Defined state, or in a sequence where nothing shadows, are marked
		// successful without any hardware call. Only Defined pairs in a shadowing sequence are
		// started.
		final String METHOD = "createPairs";
		Log.entry(this, METHOD, pairs.size(), flags);

		/* ----------------------------------------------------------------
		 * Setup
		 * ----------------------------------------------------------------*/
		Date date = RMUtil.parseFormattedDate(timestamp);
				
		// Never filled in this method, so only per-pair messages reach the results.
		ArrayList<CmdResult> additionalMsgs = new ArrayList<CmdResult>();
		Collection<PairExtended> pExs = new ArrayList<PairExtended>(pairs.size());
		// Maps each wrapper back to the caller's object, so the results are keyed by the caller's
		// own instances.
		Map<PairExtended, T> pairMapping = new HashMap<PairExtended, T>(pairs.size());
		for (T pair : pairs) {
			PairExtended pEx = new PairExtended(pair);
			pExs.add(pEx);
			pairMapping.put(pEx, pair);
		}

		// Read once so that every result is packaged with the same direction.
		boolean sequenceDirection = getSequenceDirection();
		
		/* ----------------------------------------------------------------
		 * Handle shadowing scenarios
		 * ----------------------------------------------------------------*/
		boolean arePairsShadowing = hasPairsShadowing();
		
		Collection<PairExtended> pairsToEstablish = new ArrayList<PairExtended>(pExs.size());
		for (PairExtended pEx : pExs) {
			// Anything past Defined is assumed to be already assimilated.
			if (!"Defined".equals(pEx.getState())) {
				Log.trace(this, METHOD, "Pair is not defined...already assimilated");
				/*
				 * Assume that assimilation was completely successful here
				 */
				pEx.setNewMsgID("IWNR2001I", date);
				continue;
			}
			
			if (!arePairsShadowing) {
				Log.trace(this, METHOD, "No pairs shadowing in sequence.");
				pEx.setNewMsgID("IWNR2001I", date);
				continue;
			}
			
			Log.trace(this, METHOD, "There are pairs shadowing.");
			pairsToEstablish.add(pEx);
		}
		
		if(!pairsToEstablish.isEmpty()){
			Log.trace(this, METHOD, "Establishing " + pairsToEstablish.size() + " pairs.");
			startDefinedPairs(pairsToEstablish, date);
		}
		else{
			Log.trace(this, METHOD, "No pairs to establish");
		}

		/* ----------------------------------------------------------------
		 * Update Pair states in the database
		 * ----------------------------------------------------------------*/
		updatePairsInDB(pExs);

		/* ----------------------------------------------------------------
		 * Package up results
		 * ----------------------------------------------------------------*/
		Map<T, CmdResult[]> results = new HashMap<T, CmdResult[]>(pairs.size());
		for (Map.Entry<PairExtended, T> entry : pairMapping.entrySet()) {
			PairExtended pEx = entry.getKey();
			T t = entry.getValue();
			
			CmdResult[] pairResults = ResultPackage.cmdExit(
				pEx, true, additionalMsgs, date, sequenceDirection);
			results.put(t, pairResults);
		}
		
		/* ----------------------------------------------------------------
		 * Return results
		 * ----------------------------------------------------------------*/
		if(statusListener != null) {
			// Sent only once, at the end, with completed equal to total.
			statusListener.commandStatusEvent(new CommandStatusEvent(pairs.size(), pairs.size()));
		}
		
		Log.exit(this, METHOD);
		return results;
	}
	
	/**
	 * Answers for the whole sequence and session, not for a single pair, so createPairs evaluates
	 * it once.
	 */
	protected boolean hasPairsShadowing(){
		return Repository.pair.findPairsAreAnyInSequenceShadowing(getSequenceName(), getSessionName());
	}

	/**
	 * Creates mirrors for the given pairs on the secondary box. It retries once for pairs blocked
	 * by mirroring snapshots, then hands pairs whose volume is already a master to the
	 * assimilation logic.
	 */
	protected void createVolumeMirrors(Collection<PairExtended> pairs, Date timestamp) throws ControlException {
		final String METHOD = "createVolumeMirrors";
		Log.entry(this, METHOD, pairs.size());

		String boxNickname = getSecondaryBoxName();
		boolean direction = getSequenceDirection();

		ArrayList<String> sourceVolumes = new ArrayList<String>(pairs.size());
		ArrayList<String> targetVolumes = new ArrayList<String>(pairs.size());
		for (PairExtended p : pairs) {
			// The sequence direction decides which nickname is sent as the mirror source. When it
			// is false, target and source swap roles on the hardware.
			if (direction) {
				sourceVolumes.add(p.getSourceNickname());
				targetVolumes.add(p.getTargetNickname());
			} else {
				sourceVolumes.add(p.getTargetNickname());
				targetVolumes.add(p.getSourceNickname());
			}
		}

		CommandResult result = hwCreatePairs(sourceVolumes, targetVolumes,
				boxNickname);
		List<PairExtended> alreadyExistingPairs = new ArrayList<PairExtended>();
		List<PairExtended> pairsWithMirroringSnapshots = new ArrayList<PairExtended>();

		int i = 0;
		for (PairExtended pEx : pairs) {
			// The i-th result belongs to the i-th pair. A shorter result array throws
			// ArrayIndexOutOfBoundsException.
			CommandResult pairResult = result.getTheResults()[i];

			if (!pairResult.isSuccessful()) {
				Log.debug(this, METHOD, "Pair w/ source "
						+ pEx.getSourceNickname()
						+ " failed to create mirror with: "
						+ pairResult.getStringReturnCode());

				// The hardware error is recorded even for VOLUME_IS_MASTER. Assimilation below may
				// then replace it for those pairs.
				PairCollections.setHardwareErrorMessageOnPair(pEx,
						pairResult.getStringReturnCode(), timestamp);

				if ("VOLUME_IS_MASTER".equals(pairResult.getStringReturnCode())) {
					alreadyExistingPairs.add(pEx);
				} else if (
						"VOLUME_HAS_MIRRORING_SNAPSHOTS".equals(pairResult.getStringReturnCode()) ||
						"REMOTE_VOLUME_HAS_MIRRORING_SNAPSHOTS".equals(pairResult.getStringReturnCode())) {
					pairsWithMirroringSnapshots.add(pEx);
				}
			} else {
				pEx.setNewState("Suspended");
				pEx.setNewMsgID("IWNR2511I", timestamp);
			}

			Log.debug(this, METHOD, pEx.getSourceID() + " -> "
					+ pEx.getTargetID() + " new msg key = "
					+ pEx.getMostRecentMsgID());

			i++;
		}
		
		if(!pairsWithMirroringSnapshots.isEmpty()){
			Log.debug(this, METHOD, "There are mirror snapshots - time to handle those");
			
			boolean deletedSuccessfully = hwDeleteMirroringSnapshotsAtTarget(pairsWithMirroringSnapshots, timestamp);
			/*
			 * Non-short-circuit OR, so that the snapshots at the source are
			 * always deleted as well.
			 */
			deletedSuccessfully |= hwDeleteMirroringSnapshotsAtSource(pairsWithMirroringSnapshots, timestamp);
			// A retry is made when either side reports a successful delete, not only when both do.
			if(deletedSuccessfully){
				List<PairExtended> reattemptedPairs = new ArrayList<PairExtended>(pairsWithMirroringSnapshots.size());
				ArrayList<String> reattemptedSourceVolumes = new ArrayList<String>(pairsWithMirroringSnapshots.size());
				ArrayList<String> reattemptedTargetVolumes = new ArrayList<String>(pairsWithMirroringSnapshots.size());
				for(PairExtended p : pairsWithMirroringSnapshots){
					// Only pairs whose latest message ID counts as success are resent. The rest
					// keep the error recorded on the first attempt.
					if(!p.isNewMsgIDSuccess()){
						//the previous attempt must have failed
						continue;
					}
					reattemptedPairs.add(p);
					if (direction) {
						reattemptedSourceVolumes.add(p.getSourceNickname());
						reattemptedTargetVolumes.add(p.getTargetNickname());
					} else {
						reattemptedSourceVolumes.add(p.getTargetNickname());
						reattemptedTargetVolumes.add(p.getSourceNickname());
					}
				}

				CommandResult reattemptResult = hwCreatePairs(reattemptedSourceVolumes, reattemptedTargetVolumes,
						boxNickname);
				
				int k = 0;
				for (PairExtended pEx : reattemptedPairs) {
					// As above, results are matched to reattemptedPairs by position.
					CommandResult pairResult = reattemptResult.getTheResults()[k];

					if (!pairResult.isSuccessful()) {
						Log.debug(this, METHOD, "Pair w/ source "
								+ pEx.getSourceNickname()
								+ " failed to create mirror with: "
								+ pairResult.getStringReturnCode());

						// A failed retry gets IWNR2108E with the hardware code. Snapshot errors
						// are not retried again, so there is only ever one retry.
						pEx.setNewMsgIDWithHWReturnCode("IWNR2108E", timestamp, pairResult.getStringReturnCode());

						if ("VOLUME_IS_MASTER".equals(pairResult.getStringReturnCode())) {
							alreadyExistingPairs.add(pEx);
						}
					} else {
						pEx.setNewState("Suspended");
						pEx.setNewMsgID("IWNR2511I", timestamp);
					}

					Log.debug(this, METHOD, pEx.getSourceID() + " -> "
							+ pEx.getTargetID() + " new msg key = "
							+ pEx.getMostRecentMsgID());

					k++;
				}
			} else {
				Log.warning(this, METHOD, "Mirroring snapshots weren't deleted successfully");
			}
		}
		
		AbstractAssimilationLogic assimilationLogic = getAssimilationLogic();
		// Runs even when the list is empty.
		assimilationLogic.assimilatePairs(alreadyExistingPairs, timestamp);

		Log.exit(this, METHOD);
	}
	
	/**
	 * Supplies the logic used for pairs whose mirror already exists on the hardware.
	 */
	protected abstract AbstractAssimilationLogic getAssimilationLogic();
	
	/**
	 * Joins two lists by position for tracing. For example, [a, b] and [x, y] give "a->x, b->y".
	 * Extra entries in the longer list are dropped with a warning, and two empty lists give "".
	 */
	protected String getPairTraceString(List<String> sources, List<String> targets){
		final String METHOD = "getPairTraceString";

		StringBuilder text = new StringBuilder();
		Iterator<String> sourceIterator = sources.iterator();
		Iterator<String> targetIterator = targets.iterator();
		boolean first = true;
		while(sourceIterator.hasNext() && targetIterator.hasNext()){
			if(!first){
				text.append(", ");
			}
			else{
				first = false;
			}
			
			text.append(sourceIterator.next())
				.append("->")
				.append(targetIterator.next());
		}
		if(sourceIterator.hasNext()){
			Log.warning(this, METHOD, "More source volumes than target volumes!");
		}
		if(targetIterator.hasNext()){
			Log.warning(this, METHOD, "More target volumes than source volumes!");
		}
		
		return text.toString();
	}
	
	/**
	 * Must return one result per source/target entry, in list order. Callers index the results by
	 * position.
	 */
	public abstract CommandResult hwCreatePairs(List<String> sourceVolumes,
			List<String> targetVolumes, String targetBoxNickname) throws ControlException;

	@Override
	public CmdResult[] freeze(CmdFlags flags, String timestamp) {
		final String METHOD = "freeze";
		Log.entry(this, METHOD, flags, timestamp);
		
		// Cleared before any hardware call, whatever the outcome of the freeze.
		removeAnyRpoLaggingMessage();

		/* ----------------------------------------------------------------
		 * Setup
		 * ----------------------------------------------------------------*/
		Date cmdDate = RMUtil.parseFormattedDate(timestamp);

		/*
		 * ----------------------------------------------------------------
		 * Deactivate the pairs in the consistency group.
		 * ----------------------------------------------------------------
		 */
		Collection<PairExtended> pairs = getPairsInDriver();
		XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
		
		Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairs);
		// The consistency group is deactivated as a unit, so one failed result marks every pair in
		// the group.
		CommandResult deactivateCGResult = deactivateConsistencyGroupMirror(pairsInCG, primaryGroup, cmdDate);

		Log.debug(this, METHOD, "Deactivate cg result: " + deactivateCGResult);

		// Turning the parsed date back into text gives every consistent pair the same timestamp
		// string.
		String formattedDate = RMUtil.getFormattedDate(cmdDate);
		
		if (!deactivateCGResult.isSuccessful()) {
			// On failure a pair's timestamp, pending state and shadowing flag are reset and its
			// state becomes Unknown. It gets both IWNR2109E and the hardware error.
			for(PairExtended pEx : pairsInCG) {
				pEx.setNewTimestamp("");
				pEx.setNewPendingState("");
				pEx.setNewState("Unknown");
				pEx.setNewIsShadowing(false);
				
				pEx.setNewMsgIDWithHWReturnCode("IWNR2109E", cmdDate, deactivateCGResult.getMsgKey());
				PairCollections.setHardwareErrorMessageOnPair(pEx,
					deactivateCGResult.getStringReturnCode(), cmdDate);
			}
		}
		else{
			for(PairExtended pEx : pairsInCG){
				// Only consistent pairs get the freeze time. Inconsistent pairs keep their old
				// timestamp.
				if (!pEx.getIsConsistent()) {
					continue;
				}
				pEx.setNewTimestamp(formattedDate);
			}
		}

		/*
		 * ----------------------------------------------------------------
		 * Deactivate the pairs not in the consistency group
		 * ----------------------------------------------------------------
		 */
		Collection<PairExtended> pairsNotInCG = PairCollections.getPairsNotInCG(pairs);
		Collection<PairExtended> standalonePairs = new ArrayList<PairExtended>(pairsNotInCG.size());
		for (PairExtended pEx : pairsNotInCG) {
			// Pairs already suspended, target-available or defined are left untouched.
			if (isPairSuspendedOrTargetAvailable(pEx)) {
				continue;
			}
			if (isPairTargetAvailableOrDefined(pEx)){
				continue;
			}
			standalonePairs.add(pEx);
		}

		if (!standalonePairs.isEmpty()) {
			suspendPairs(standalonePairs, cmdDate);
			
			// Standalone pairs whose suspend failed are reset the same way as failed group pairs.
			for(PairExtended pEx : standalonePairs){
				if (pEx.isNewMsgIDSuccess()) {
					continue;
				}
				
				pEx.setNewTimestamp("");
				pEx.setNewPendingState("");
				pEx.setNewState("Unknown");
				pEx.setNewIsShadowing(false);
			}
		} else
			Log.debug(this, METHOD, "All pairs are in the consistency group");
		
		// Every pair is saved and reported, including those that were skipped.
		updatePairsInDB(pairs);
		
		Log.exit(this, METHOD);
		return ResultPackage.cmdExit(pairs, false, new ArrayList<CmdResult>(), cmdDate);
	}

	@Override
	public CmdResult[] recover(CmdFlags flags, String timestamp) {
		final String METHOD = "recover";
		Log.entry(this, METHOD, flags, timestamp);

		/* ----------------------------------------------------------------
		 * Setup
		 * ----------------------------------------------------------------*/
		Date cmdDate = RMUtil.parseFormattedDate(timestamp);
		Collection<PairExtended> pairsInDriver = getPairsInDriver();
		String currentCGState = PairCollections
				.getStateOfPairsInCG(pairsInDriver);

		/*
		 * ----------------------------------------------------------------
		 * Activate the consistency group if there is one
		 * ----------------------------------------------------------------
		 */
		IXIVHardwareClient secondaryClient = getSecondaryHWClient();
		XIVConsistencyGroup secondaryCG = getSecondaryConsistencyGroup();

		// The role change is skipped when the group is already Target Available, so a repeated
		// recover sends no second command.
		if ((secondaryCG != null) && !"Target Available".equals(currentCGState)) {
			CommandResult result = secondaryClient
					.changeConsistencyGroupMirrorRole(secondaryCG.getCGroupName(),
							XIVMirrorRole.Master);
			for(PairExtended pEx : PairCollections.getPairsInCG(pairsInDriver)){
				// If the role change fails, the pair keeps its state and only the hardware error
				// is recorded.
				if (result.isSuccessful()) {
					pEx.setNewState("Target Available");
					pEx.setNewPendingState("");
					pEx.setNewMsgID("IWNR2026I", cmdDate);
				}
				else{
					PairCollections.setHardwareErrorMessageOnPair(pEx, result.getStringReturnCode(), cmdDate);
				}
			}
		} else
			Log.warning(this, METHOD, "Secondary Consistency Group is null!");

		/*
		 * ----------------------------------------------------------------
		 * Failover pairs not in the consistency group
		 * ----------------------------------------------------------------
		 */
		Collection<PairExtended> pairsNotInCG = new ArrayList<PairExtended>();
		
		for(PairExtended pEx : PairCollections.getPairsNotInCG(pairsInDriver)) {
			if (isPairTargetAvailableOrDefined(pEx)) {
				continue;
			}
			
			pairsNotInCG.add(pEx);
		}
		
		// Must run before the scan below, which reads the return code this call leaves on each
		// pair.
		hwFailoverPairs(pairsNotInCG, cmdDate);
		
		Collection<PairExtended> pairsStillInitializing = new ArrayList<PairExtended>();
		for(PairExtended pEx : pairsNotInCG){
			// Pairs still initializing have their mirror removed at the secondary instead.
			if ("MIRROR_IS_INITIAL".equals(pEx.getHWReturnCode())) {
				pairsStillInitializing.add(pEx);
			}
		}
		
		if(!pairsStillInitializing.isEmpty()){
			hwTerminateInitializingPairsAtSecondary(pairsStillInitializing, cmdDate);
		}

		updatePairsInDB(pairsInDriver);
		
		Log.exit(this, METHOD);
		return ResultPackage.cmdExit(pairsInDriver, false, new ArrayList<CmdResult>(), cmdDate);
	}
	
	/**
	 * Makes each pair's secondary-side volume a master. Passing the negated direction selects the
	 * secondary-side names. Null or empty input is a no-op.
	 */
	protected void hwFailoverPairs(Collection<PairExtended> pairs, Date cmdDate){
		final String METHOD = "hwFailoverPairs";
		Log.entry(this, METHOD, pairs);
		
		if ((pairs == null) || pairs.isEmpty()) {
			Log.exit(this, METHOD, "No pairs to failover");
			return;
		}
		
		boolean direction = getSequenceDirection();
		Collection<String> volumeNames = PairCollections.getVolumeNames(pairs, !direction);
		CommandResult result = getSecondaryHWClient().changeVolumeMirrorRoles(volumeNames,
				XIVMirrorRole.Master);
		
		int i = 0;
		for (PairExtended pEx : pairs) {
			CommandResult r = result.getTheResults()[i];
			
			if (r.isSuccessful()) {
				pEx.setNewState("Target Available");
				pEx.setNewPendingState("");
				pEx.setNewMsgID("IWNR2026I", cmdDate);
			}
			else {
				PairCollections.setHardwareErrorMessageOnPair(pEx, r.getStringReturnCode(), cmdDate);
			}
			
			i++;
		}
		
		Log.exit(this, METHOD);
	}
	
	/**
	 * Deletes the secondary-side mirrors of pairs still initializing. A successful pair becomes
	 * Target Available with pending Tgt_Defined and IWNR2035E.
	 */
	protected void hwTerminateInitializingPairsAtSecondary(Collection<PairExtended> pairs, Date cmdDate){
		final String METHOD = "hwTerminateInitializingPairsAtSecondary";
		Log.entry(this, METHOD, pairs);
		
		if ((pairs == null) || pairs.isEmpty()) {
			Log.exit(this, METHOD, "No pairs");
			return;
		}
		
		boolean direction = getSequenceDirection();
		Collection<String> volumeNames = PairCollections.getVolumeNames(pairs, !direction);
		CommandResult result = getSecondaryHWClient().deleteVolumeMirrors(volumeNames, true);

		Collection<PairExtended> pairsToUnlock = new ArrayList<PairExtended>();
		int i = 0;
		for (PairExtended pEx : pairs) {
			CommandResult r = result.getTheResults()[i];

			if (r.isSuccessful()) {
				pEx.setNewState("Target Available");
				pEx.setNewPendingState("Tgt_Defined");
				pEx.setNewMsgID("IWNR2035E", cmdDate);
				// Only pairs whose mirror was deleted are unlocked.
				pairsToUnlock.add(pEx);
			} else {
				PairCollections.setHardwareErrorMessageOnPair(pEx, r.getStringReturnCode(), cmdDate);
			}

			i++;
		}

		unlockSecondaryVolumes(pairsToUnlock, cmdDate);
		
		Log.exit(this, METHOD, pairs);
	}
	
	/**
	 * When atSource is true, the primary client deletes the source-side mirrors. Otherwise the
	 * secondary client deletes the opposite side. A successful pair returns to Defined.
	 */
	protected void hwTerminatePairs(Collection<PairExtended> pairs, boolean atSource, Date cmdDate){
		final String METHOD = "hwTerminatePairs";
		Log.entry(this, METHOD, pairs, atSource, cmdDate);
		
		if ((pairs == null) || pairs.isEmpty()) {
			Log.exit(this, METHOD, "NO pairs");
			return;
		}
		boolean direction = getSequenceDirection();
		
		Collection<String> volumeNames; 
		IXIVHardwareClient client;
		if(atSource){
			volumeNames = PairCollections.getVolumeNames(pairs, direction);
			client = getPrimaryHWClient();
		}
		else{
			volumeNames = PairCollections.getVolumeNames(pairs, !direction);
			client = getSecondaryHWClient();
		}
		
		CommandResult result = client.deleteVolumeMirrors(volumeNames);
		Log.debug(this, METHOD, "Result from deleting volume mirrors: "
				+ result);

		int i = 0;
		for (PairExtended pEx : pairs) {
			CommandResult r = result.getTheResults()[i];

			if (r.isSuccessful()) {
				pEx.setNewState("Defined");
				pEx.setNewPendingState("");
				pEx.setNewMsgID("IWNR2013I", cmdDate);
			} else {
				PairCollections.setHardwareErrorMessageOnPair(pEx, r.getStringReturnCode(), cmdDate);
			}

			i++;
		}
		
		Log.exit(this, METHOD, pairs);
	}
	
	/**
	 * Unlocks secondary volumes reported as REMOTE_VOLUME_LOCKED, then restarts pairs whose code
	 * still reads REMOTE_VOLUME_LOCKED after the unlock call.
	 */
	protected void unlockTargetVolumesAndRetryMirrorCreation(Collection<PairExtended> pairs, Date timestamp) throws ControlException{
		final String METHOD = "unlockTargetVolumesAndRetryMirrorCreation";
		Log.entry(this, METHOD);
		
		Collection<PairExtended> pairsToUnlock = new ArrayList<PairExtended>();
		for(PairExtended pEx : pairs){
			if("REMOTE_VOLUME_LOCKED".equals(pEx.getHWReturnCode())){
				pairsToUnlock.add(pEx);
			}
		}
		
		if(!pairsToUnlock.isEmpty()){
			unlockSecondaryVolumes(pairsToUnlock, timestamp);
			
			Collection<PairExtended> pairsToReestablish = new ArrayList<PairExtended>();
			for(PairExtended pEx : pairsToUnlock){
				// The return code is read again because the unlock call comes between the two
				// checks.
				if("REMOTE_VOLUME_LOCKED".equals(pEx.getHWReturnCode())){
					pairsToReestablish.add(pEx);
				}
			}
			
			if(!pairsToReestablish.isEmpty()){
				startDefinedPairs(pairsToReestablish, timestamp); 
			}
		}
		else{
			Log.debug(this, METHOD, "No volumes to unlock");
		}
		
		Log.exit(this, METHOD);
	}
	
}
