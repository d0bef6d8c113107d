package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.status.WaitingForPreparedMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.PathException;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.CapacityTools;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ESSMMDriver extends ESSBaseDriver implements MMInterface{

	/**
	 * Volatile so a value written by one thread is seen by deletePairs running on another.
	 */
	private volatile boolean needsToResetSoftFence = false;
	

	/* (non-Javadoc)
	 * @see com.ibm.csm.server.session.driver.iface.MMInterface#createPairs(java.util.Collection, com.ibm.csm.common.policy.flags.CmdFlags, java.lang.String, com.ibm.csm.common.communication.CommandStatusListener)
	 */
	@Override
	public <T extends PairLocal> Map<T, CmdResult[]> createPairs(Collection<T> pairs, CmdFlags flags, String timestamp,
			CommandStatusListener statusListener) throws ControlException {

		final String METHOD = "createPairs";
		entry(this, METHOD, new Object[] { Integer.valueOf(pairs.size()), sequenceName, flags });

		Date date = RMUtil.parseFormattedDate(timestamp);

		// List of results that we will append later.
		ArrayList<CmdResult> additionalMsgs = new ArrayList<CmdResult>();

		// Convert pairs to PairExtended, and keep a PairExtended -> pair mapping.
		Collection<PairExtended> pExs = new ArrayList<PairExtended>(pairs.size());
		Map<PairExtended, T> pairMapping = new HashMap<PairExtended, T>(pairs.size());
		for (T pair : pairs) {
			PairExtended pEx = new PairExtended(pair);
			pExs.add(pEx);
			pairMapping.put(pEx, pair);
		}

		if (flags == null) {
			flags = ContinuousCmdOption.getCmdFlagsWithDefaultOptions();
		} else {
			// Work on a copy so the option changes below never leak into the caller's flags. A
			// null argument falls back to the default option set.
			flags = flags.clone();
		}
		boolean sequenceDirection = getSequenceDirection();


		// Global Copy pairs are established in extended distance mode.
		if (getBaseCopyType() == SequenceInfo.CopyType.GC) {
		
			// Removing SYNCHRONOUS here also means addDetailedStatusMessage never posts the
			// waiting-for-prepared message for Global Copy sequences.
			flags.removeCmdOption(ContinuousCmdOption.SYNCHRONOUS);
			flags.addCmdOption(ContinuousCmdOption.EXTENDED_DISTANCE);
		}

		// Determine if any pairs in this sequence are shadowing
		boolean arePairsShadowing = Repository.pair.findPairsAreAnyInSequenceShadowing(sequenceName, sessionName);
		boolean fullCopyNeeded = false;

		// A full copy is forced only when some pair is shadowing and the flag names another
		// sequence. One Defined copyset in that sequence is enough to avoid the full copy for
		// every pair.
		if ((arePairsShadowing)  && flags.isOptionSet(ContinuousCmdOption.SEQUENCE_X_DETERMINES_FULLCOPY) ) {

			trace(this, METHOD, "SEQUENCE_X_DETERMINES_FULLCOPY flag is set.");
			String sequenceToQuery = flags.getOptionParameter(ContinuousCmdOption.SEQUENCE_X_DETERMINES_FULLCOPY);
			trace(this, METHOD, "Sequence " + sequenceToQuery + " will determine full copy/no copy");
			String[] copysetIDs = new String[pExs.size()];
			int index = 0;
			for(PairExtended pEx: pExs){
				copysetIDs[index] = pEx.getCopysetID();
				index++;
			}
			Set<String> otherSeqDefCpSetIDs = Repository.pair.findCopysetIDsForPairsBySequenceAndState(sessionName, sequenceToQuery, copysetIDs, "Defined");
			if(otherSeqDefCpSetIDs.isEmpty()){
				trace(this,METHOD,"Sequence is not Defined....full copy necessary");
				fullCopyNeeded = true;
			}
		}

		/*
		 * If a pair is not in the defined state, it is already assimilated,
		 * otherwise establish pair from scratch.
		 */
		Collection<PairExtended> pairsToEstablish = new ArrayList<PairExtended>(pExs.size());
		String hwCGName = getHWCGName();
		for(PairExtended pEx: pExs){
			
			// Only Defined pairs in a sequence that already has shadowing pairs are established.
			// All others are reported successful without any hardware command.
			if (!"Defined".equals(pEx.getState())) {
				trace(this, METHOD, "Pair is not defined...already assimilated");
				pEx.setNewMsgID("IWNR2001I", date);
				continue;
			}else if(!arePairsShadowing){
				trace(this, METHOD, "No pairs shadowing in sequence.");
				pEx.setNewMsgID("IWNR2001I", date);
				continue;

			/*
			 * If we have a HW consistency group, any new pairs are established
			 * so that they can be added to the session.
			 */
			} else if (hwCGName != null && !"".equals(hwCGName)){
				trace(this, METHOD, "there is a hwCGName defined");
				pairsToEstablish.add(pEx);
			/*
			 *  If there are pairs shadowing, it is a reestablish scenario.
			 */
			} else {
				trace(this, METHOD, "There are pairs shadowing.");
				pairsToEstablish.add(pEx);
			}

		}

		// Indicates if at least one pair was established or assimilated successfully.
		boolean atLeastOnePairEstablished = false;

		// Establish all the pairs. Put the ones whose establish failed with 0f12
		// into pairsToAssimilate.
		Collection<PairExtended> pairsToAssimilate = new ArrayList<PairExtended>();
		if (!pairsToEstablish.isEmpty()) {

			trace(this, METHOD, "Establishing " + pairsToEstablish.size() + " pairs.");

			PPRCFlags hwFlags = buildHWFlags(1, flags);

			if (fullCopyNeeded) {
				// The swap of option 6 for option 7 applies only to the hardware flags for this
				// establish; the CmdFlags are unchanged.
				if (hwFlags.hasOption(6)) {
					hwFlags.removeOption(6);
				}
				if (!hwFlags.hasOption(7)) {
					hwFlags.addOption(7);
				}
			}

			// A path failure does not stop the establish. A PathException result is attached to
			// every pair's results via additionalMsgs, and other errors are only logged.
			try {
				// Make sure the paths are in place before establishing the pairs.
				administerPath(sequenceDirection, flags, true);
				
			}catch(PathException pe){
				trace(this,METHOD,"adding PathException message to results.");
				additionalMsgs.add(pe.getCmdResult());
			}catch(Exception hwe){

				Log.exception(this, METHOD, hwe);

			}

			copyCmd(sequenceDirection, pairsToEstablish, "DUPLEX", hwFlags, "IWNR2001I", timestamp);

			// If a pairs establish terminated successfully, it is shadowing.
			for(PairExtended pEx: pairsToEstablish){
				if ("IWNR2001I".equals(pEx.getMostRecentMsgID())) {
					pEx.setNewState("Preparing");
					pEx.setNewPendingState("DUPLEX");
					pEx.setNewIsShadowing(true);
					pEx.setNewIsConsistent(false);
					atLeastOnePairEstablished = true;


					PairLocal pl = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), pEx.getSessionName());
					// A newly established pair starts fully out of sync, so the out-of-sync count
					// is the whole source volume in tracks.
					pl.addOutOfSyncCount(CapacityTools.getTracks(pl.getSourceSize()), System.currentTimeMillis());
				} else if ("0f12".equalsIgnoreCase(pEx.getHWReturnCode())) {
					pairsToAssimilate.add(pEx);
				}

			}

		} else {
			trace(this, METHOD, "No pairs to establish");
		}

		// Try to assimilate the pairs whose establish failed with 0f12.
		if (!pairsToAssimilate.isEmpty()) {
			
			trace(this, METHOD, "Attempting to assimilate " + pairsToAssimilate.size() + " pairs");

			assimilatePairs(pairsToAssimilate, sequenceDirection, date, flags, "IWNR2001I");
			for (PairExtended pEx: pairsToAssimilate) {
				if (pEx.isNewMsgIDSuccess()) {
					atLeastOnePairEstablished = true;
					break;
				}
			}

		} else {
			trace(this, METHOD, "No pairs to assimilate");

		}

		/*
		 * Add pairs to the HW consistency group if we have created it
		 */
		if (hwCGName != null && !"".equals(hwCGName)) {
			// We are running a sequence that uses a consistency group. Add these pairs.
			Collection<PairExtended> pairsToAddToCG = new ArrayList<PairExtended>(pairsToEstablish.size());
			// Assimilated pairs are also taken from pairsToEstablish, so they are added to the
			// group too. Pairs skipped without an establish are never added.
			for(PairExtended pEx: pairsToEstablish){
				if (pEx.isNewMsgIDSuccess()) {
					if (flags.isOptionSet(ContinuousCmdOption.SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST)) {
						trace(this, METHOD, "SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST flag is set.");
						String x_seq_name = flags.getOptionParameter(ContinuousCmdOption.SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST);
						String [] currentSeqIDs = new String[1];
    				    currentSeqIDs[0] = pEx.getCopysetID();
						// Under this flag, a pair joins the group only if its copyset is Target
						// Available in the named sequence. This costs one repository query per
						// pair.
						Set<String> peerIDs = Repository.pair.findCopysetIDsForPairsBySequenceAndState(sessionName, x_seq_name, currentSeqIDs, "Target Available");
						trace(this,METHOD,"number of pairs found in tgt available state in sequence " + x_seq_name + " is " + peerIDs.size());
						if (peerIDs.contains(pEx.getCopysetID())) {
							pairsToAddToCG.add(pEx);		
						}
					} else {
						pairsToAddToCG.add(pEx);
					}
					
				}
				
			}

			if (!pairsToAddToCG.isEmpty()) {
				
				trace(this, METHOD, "Attempting to add " + pairsToAddToCG.size() + " pairs to cg");
				try {
					// A failed add to the consistency group is only logged and does not change any
					// pair's result.
					CmdResult cr = manageSessionMemberCmd(0, pairsToAddToCG, false, sequenceDirection);
					if( !cr.isSuccessful() ) {
						Log.message(this, "createPair", cr);
					}
				} catch (HWException hwe) {
					Log.exception(this, "createPair", hwe);
				}
			}
		}

		if(atLeastOnePairEstablished)
			addDetailedStatusMessage(flags);

		// Save all the modifications into the database in batch.
		updatePairsInDB(pExs);

		// Return map of pair to CmdResult array.
		Map<T, CmdResult[]> results = new HashMap<T, CmdResult[]>(pairs.size());
		for (Map.Entry<PairExtended, T> entry: pairMapping.entrySet())
		{
			PairExtended pEx = entry.getKey();
			T t = entry.getValue();
			// Every pair's results include all of the shared additional messages.
			CmdResult[] pairResults = ResultPackage.cmdExit(pEx, true, additionalMsgs, date,sequenceDirection );
			results.put(t, pairResults);

		}

		if (statusListener != null)
			statusListener.commandStatusEvent(new CommandStatusEvent(pairs.size(), pairs.size()));

		exit(this, METHOD);
		return results;

	}

	private void addDetailedStatusMessage(CmdFlags flags) {
		final String METHOD = "addDetailedStatusMessage";
		entry(this, METHOD );

		StateMgr sm = getStateMgr();
		if( sm == null ){
			exit(this, METHOD, "StateMgr for " + sessionName + " is null.");
			return;
		}
		
		if (flags.isOptionSet(ContinuousCmdOption.SYNCHRONOUS)) {
		  sm.addStatusMessage(new WaitingForPreparedMessage(sequenceName));	
		}

		exit(this, METHOD );
	}
	

	/* (non-Javadoc)
	 * @see com.ibm.csm.server.session.driver.iface.MMInterface#deletePair(com.ibm.csm.server.db.objects.PairLocal, com.ibm.csm.common.policy.flags.CmdFlags, java.lang.String)
	 */
	@Override
	public CmdResult[] deletePair(PairLocal pair, CmdFlags flags, String timestamp) throws ControlException {
		final String METHOD = "deletePair";

		entry(this, METHOD, new Object[] { pair.getSourceID() + " " + pair.getTargetID(), flags });

		ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
		pairs.add(pair);

		return deletePairs(pairs, flags, timestamp);	
	}

	/* (non-Javadoc)
	 * @see com.ibm.csm.server.session.driver.iface.MMInterface#deletePairs(java.util.ArrayList, com.ibm.csm.common.policy.flags.CmdFlags, java.lang.String)
	 */
	@Override
	public CmdResult[] deletePairs(ArrayList<PairLocal> pairs, CmdFlags flags, String timestamp)
	throws ControlException {
		final String METHOD = "deletePairs";

		entry(this, METHOD, new Object[] { flags });

		Date cmdDate = RMUtil.parseFormattedDate(timestamp);
		List<CmdResult> additionalMessages = new ArrayList<CmdResult>();

		// Flags are dereferenced here, so callers must pass non-null flags.
		boolean forceRemove = flags.isOptionSet(ContinuousCmdOption.FORCE_REMOVE_PAIR);
		ArrayList<PairExtended> pExList = new ArrayList<PairExtended>(pairs.size());
		for(PairLocal pair: pairs){
			pExList.add(new PairExtended(pair));
		}
		
		boolean sequenceDirection = getSequenceDirection();
		
		/* A soft fence may remain on the primary after an earlier terminate;
		 * reset it on the pairs being removed.
		 */
		
		if (needsToResetSoftFence==true){
			try{
				trace(this,METHOD,"try to reset soft fence on pairs ");
				issueResetSoftFenceIfNeeded(new CmdFlags(), pairs);
				// Clear the flag once only one pair is left in the driver
				int pairCount = Repository.pair.findNumPairsInDriver(sessionName, driverName, sequenceName);
				if ( pairCount == 1 ) {
					clearNeedsToResetSoftFence();
				}
			}catch(Exception e){
				Log.exception(this, METHOD, e );
			}
		}else{
			trace(this,METHOD,"did not need to reset soft fence on pair ");
		}
		
		/*
		 * Remove the pairs from the HW consistency group, if there is one.
		 */
		String hwCGName = getHWCGName();
		if (hwCGName != null && !hwCGName.equals("")){
			
			// Removing pairs from HW Consistency Group
			removePairFromHWCGroup(pExList, cmdDate, additionalMessages);
			
			// Did anything go wrong trying to remove from the HW CG?
			boolean failureRemovingFromCG = false;
			for(PairExtended pEx: pExList){
				if(pEx.hasNewMsgID()){
					if ( !pEx.isNewMsgIDSuccess() ) {
						// Without forceRemove, a failed group removal stops the delete and records
						// the failure on the pair. With forceRemove, the failure is reported as an
						// extra message and the delete continues.
						if( !forceRemove ) {
							failureRemovingFromCG = true;
							Repository.pair.updatePairLastResult(pEx);
						} else {
							additionalMessages.add(pEx.getLastResult());
						}
					} 
				}
			}
			
			if( failureRemovingFromCG && !forceRemove ){
				exit(this, METHOD, "failure removing pair from HWCGGroup");
				return ResultPackage.cmdExit(pExList, true, additionalMessages, cmdDate,sequenceDirection);
			}
			
			/*
			 * Close the consistency group if the last pairs are being removed
			 */
			try {
				// If every pair in the driver is being removed, close the group
				int pairCount = Repository.pair.findNumPairsInDriver(sessionName, driverName, sequenceName);
			
				// The repository count still includes the pairs being deleted, so equality means
				// every pair in the driver is going. Errors closing the group are only logged.
				if ( pairCount == pExList.size() ) {
					CmdResult cr = closeHWCGroup();
					if( cr != null )
					additionalMessages.add(cr);
				}
			} catch (Throwable e) {
				Log.exception(this, METHOD, e );
			}
		}
		
		
		// Terminate/remove from session all the established pairs.
		ArrayList<PairExtended> pairsToTerminate = new ArrayList<PairExtended>(pExList.size());
		for(PairExtended pEx: pExList){
			trace(this, METHOD, "pair state = " + pEx.getState() + "    pending state = " + pEx.getPendingState());

			// Pairs that were never established, or any pair when the whole session is Defined,
			// are reported as removed without a hardware terminate.
			if(("Defined".equals(pEx.getState()) && !"DUPLEX".equals(pEx.getPendingState())) || ("Defined".equals(getStateMgr().getState()))){
				pEx.setNewMsgID("IWNR2002I", cmdDate);
			}else{
				pairsToTerminate.add(pEx);
			}
		}
		
		// Try to terminate the pairs that are not already defined.
		if (!pairsToTerminate.isEmpty()) {
			// Flags are not cloned in deletePairs, so SKIP_UNFENCE stays set on the caller's
			// CmdFlags object after this returns.
			flags.addCmdOption(ContinuousCmdOption.SKIP_UNFENCE); // don't unfence
			
			terminateBasic(sequenceDirection, pairsToTerminate, "IWNR2002I", timestamp, flags);
	
		}

		/*
		 * If the number of pairs in this driver in the repository equals the 
		 * number that was passed in to be deleted, then all the pairs are being deleted and we should stop the
		 * heartbeat.
		 */
		try{
			int pairCount = Repository.pair.findNumPairsInDriver(sessionName, driverName, sequenceName);

			// Don't stop the heartbeat if there are pairs that weren't being deleted
			if ( pairCount == pairs.size() && isHeartbeatPropOn() ){
				hwStopHeartbeat(sequenceDirection);
			}
		}catch(Throwable e){
			Log.exception(this, METHOD, e);
		}
		
		// Save information to the repository.
		for(PairExtended pEx: pExList){
			Repository.pair.updatePairInformation(pEx,
					pEx.getNewState(), pEx.getNewPendingState(),
					pEx.getNewIsNew(),
					pEx.getNewTimestamp(), pEx.getNewIsShadowing(), pEx.getNewIsConsistent(),
					pEx.getLastResult(), 0, pEx.getNewIsInHWConsistencyGroup(), pEx.getNewDirection());
		}

		exit(this, METHOD);
		return ResultPackage.cmdExit(pExList, true, additionalMessages, cmdDate,sequenceDirection);
	}
	
	/**
	 * Helper method to do the terminate for a collection of pairs.
	 * @param direction
	 * @param pairs
	 * @param successfulMessage
	 * @param timestamp Used in getting us a command time to send to other methods and return to the control station
	 * @param flags - flags we were able to issue with the term command.
	 * @throws ControlException 
	 */
	private void terminateBasic(boolean direction, Collection<PairExtended> pairs, String successfulMessage, String timestamp, CmdFlags flags) throws ControlException {

		Date cmdTime = RMUtil.parseFormattedDate(timestamp);
		
		if(flags == null) {
			flags = ContinuousCmdOption.getCmdFlagsWithNoOptions();
		}
		// When this is true, every pair is placed in the failed-over list, not just Target
		// Available or Tgt_Defined ones.
		boolean termMTnonfailedOver = shouldTerminateMTNonFailedOverPairs(flags);
			
		// List of pairs that are in failed over state
		ArrayList<PairExtended> pairsInFailedOver = new ArrayList<PairExtended>();

		// Collect the pairs in target available state or with a Tgt_Defined pending state,
		// or all of them when non failed over pairs are to be terminated too.
		for( PairExtended tempPair : pairs ) {
			if(tempPair.getState().equals("Target Available")
					|| termMTnonfailedOver
					|| tempPair.getPendingState().equals("Tgt_Defined") ) {
				pairsInFailedOver.add(tempPair);
			}
		}
	
		boolean splitCommand = false;
		
		try{
			
			// Paths are only administered for a normal terminate. A HWException means the primary
			// path is down, so the terminate is split and also sent to the secondary.
			if(!flags.getSoftDelete() && !flags.getIssueToSecondary()){	
				administerPath(direction, flags, false);
			}
			
		}catch(HWException ce){
			
			// The primary path is down; the term is sent to the secondary.
			splitCommand = true;

		}catch(Exception e){
			Log.exception(this, "terminateBasic", e );
		}
		
		boolean tgtAvailPairs = false;

		// Send term to pairs that are in failed over state
		if(!pairsInFailedOver.isEmpty()){
			trace(this, "terminateBasic", "There are pairs in FAILEDOVER state.");
			// This is set even when TERM_FAILED_OVER_SECONDARY_ONLY skips the reverse terminate,
			// so a later 0f52 is still accepted as success.
			tgtAvailPairs = true;
			if (flags.isOptionSet(ContinuousCmdOption.TERM_FAILED_OVER_SECONDARY_ONLY)){
				trace(this, "terminateBasic", "term_failed_over_secondary_only set...do not issue term to primary");
			} else {
				// Issue term in the opposite direction, where the primary is currently the target
				PPRCFlags failoverFlags = new PPRCFlags(3, null);
				copyCmd(!direction, pairsInFailedOver, "Defined", failoverFlags, successfulMessage, timestamp, flags.getSoftDelete());	
			}
		}
		
		// Should we try to terminate the secondary?
		PPRCFlags pprcFlags = null;
		// A ControlException from the secondary terminate aborts the whole method. The primary
		// terminate and all return-code handling are then skipped, and pairs keep whatever results
		// copyCmd left.
		if(splitCommand && 
				!flags.isOptionSet(ContinuousCmdOption.ISSUE_TO_SEC) &&
				!flags.isOptionSet(ContinuousCmdOption.DO_NOT_TERM_TO_SEC_AS_SEC)){

			trace(this, "terminateBasic", "Going to issue terminate to secondary.");
			pprcFlags = new PPRCFlags(3, new int[]{1});
			try {
				copyCmd(direction, pairs, "Defined", pprcFlags, successfulMessage, timestamp, flags.getSoftDelete());
			}catch(ControlException ce){
				Log.exception(this,"terminateBasicterminate", ce);
				exit(this, "terminateBasic");
				return;
			}
		}
		
	    // Send terminate to the primary.
		pprcFlags = buildHWFlags(3, flags);
		// The primary terminate is always sent to every pair, including those already handled
		// above. The return codes read below therefore come from this call.
		copyCmd(direction, pairs, "Defined", pprcFlags, successfulMessage, timestamp, flags.getSoftDelete());

		// Keep track of where pairs should be retried based on their HW return code.
		Collection<PairExtended> issueToTgtRetry = new ArrayList<PairExtended>(pairs.size());
		Collection<PairExtended> issueInPairDir = new ArrayList<PairExtended>(pairs.size());
		Collection<PairExtended> issueToTgtRetryUpdateStateOnSuccess = new ArrayList<PairExtended>(pairs.size());
		
		for(PairExtended pair: pairs){
			String hwCode = pair.getHWReturnCode();
			
			if ("0f1b".equals(hwCode)){
				if(pair.getDirection() != direction){ 
					issueInPairDir.add(new PairExtended(pair));
				}else{
					issueToTgtRetry.add(new PairExtended(pair));
				}
			}
                	
			// Success means result type 0, or return code 0f1b, 0f53 or 0f16. A 0f52 also counts,
			// but only after a split command or when failed-over pairs were present. A 0f1b pair
			// is marked successful here and is still queued for the retry above.
			if(CmdResult.parseResultType(pair.getMostRecentMsgID()) == 0
					||"0f1b".equals(hwCode)
					|| "0f53".equals(hwCode)
					|| "0f16".equals(hwCode)
					|| ( (splitCommand || tgtAvailPairs ) && "0f52".equals(hwCode))){

				pair.setNewMsgID(successfulMessage, cmdTime);

				// With DO_NOT_MAKE_DEFINED the state is kept and only the pending state changes;
				// an Unknown pair becomes Suspended. Otherwise the pair is reset to a fresh
				// Defined pair that is outside the consistency group.
				if(flags.isOptionSet(ContinuousCmdOption.DO_NOT_MAKE_DEFINED)){
					trace(this, "terminateBasic", "issue to sec and do_not_make_defined both set so pair state will not be updated in db");
					if(!pair.getState().equals("Defined")){
						pair.setNewPendingState("Tgt_Defined");
						if(pair.getState().equals("Unknown")){
							pair.setNewState("Suspended");
						}
					}else{
						pair.setNewPendingState("");
					}
				}else{
					pair.setNewState("Defined");
					pair.setNewPendingState("");
					pair.setNewTimestamp("");
					pair.setNewIsConsistent(false);
					pair.setNewIsShadowing(false);
					pair.setNewIsNew(true);
					pair.setNewIsInHWConsistencyGroup(false);
				}

			} else if ("0f52".equals(hwCode)) {
				Log.debug(this, "terminateBasic", "This wasn't a split command and we got an F52, going to issue to target before calculating pair state.");
				issueToTgtRetryUpdateStateOnSuccess.add(pair);
			}
		}
		
		// If some pairs got a 0F1B, and the pair direction is opposite of the sequence direction, 
		// then we want to try again using this new direction.
		if (!issueInPairDir.isEmpty()){
			trace(this, "terminateBasic", issueInPairDir.size() + " pairs got 0F1B and the pair direction is opposite the sequence direction.");
			
			// list is not empty, issue command again in the pair direction
			boolean pairDirection = !direction;
			pprcFlags = buildHWFlags(3, flags);
			copyCmd(pairDirection, issueInPairDir, "Defined", pprcFlags, successfulMessage, timestamp, flags.getSoftDelete());		
			
			// set the complete values on the pair if we are good
			for( PairExtended pair : pairs ) {
				String hwCode = pair.getHWReturnCode();
				if(CmdResult.parseResultType(pair.getMostRecentMsgID()) == 0
						||"0f1b".equals(hwCode)
						|| "0f53".equals(hwCode)
						|| "0f16".equals(hwCode)
						|| ( (splitCommand || tgtAvailPairs ) && "0f52".equals(hwCode))){
	
					pair.setNewMsgID(successfulMessage, cmdTime);

					if(flags.isOptionSet(ContinuousCmdOption.DO_NOT_MAKE_DEFINED)){
						trace(this, "terminateBasic", "issue to sec and do_not_make_defined both set so pair will not be updated in db");
						if(!pair.getState().equals("Defined")){
							pair.setNewPendingState("Tgt_Defined");
						}
					}else{
				
						pair.setNewState("Defined");
						pair.setNewPendingState("");
						pair.setNewTimestamp("");
						pair.setNewIsConsistent(false);
						pair.setNewIsShadowing(false);
						pair.setNewIsNew(true);
						pair.setNewIsInHWConsistencyGroup(false);

					}
				}
			}
			
			// Also issue the terminate to the target in the pair direction.
			if (!flags.isOptionSet(ContinuousCmdOption.DO_NOT_TERM_TO_SEC_AS_SEC)){
				terminateBasicTargetRetry(issueInPairDir, pairDirection, successfulMessage, timestamp);
			}

		}


		// If some pairs got a 0F1B, and the pair direction is equal to the sequence direction, 
		// then maybe they already terminated the target back, go there and terminate it.
		if (!issueToTgtRetry.isEmpty() && !flags.isOptionSet(ContinuousCmdOption.DO_NOT_TERM_TO_SEC_AS_SEC)){
			terminateBasicTargetRetry(issueToTgtRetry, direction, successfulMessage, timestamp);
		}
		// For the pairs that got a 0F52, issue the terminate to the target,
		// then save off the state they are in.
		if (!issueToTgtRetryUpdateStateOnSuccess.isEmpty()){
			trace(this, "terminateBasic", "Going to issue a terminate to the targets then figure out what state they should be in.");
			// If DO_NOT_TERM_TO_SEC_AS_SEC is set, these 0f52 pairs get no new state. They keep
			// the result of the primary terminate.
			if (!flags.isOptionSet(ContinuousCmdOption.DO_NOT_TERM_TO_SEC_AS_SEC)){
				terminateBasicTargetRetry(issueToTgtRetryUpdateStateOnSuccess, direction, successfulMessage, timestamp);
				// Save the state after the second call.
				for(PairExtended p: issueToTgtRetryUpdateStateOnSuccess){
					String hwCode = p.getHWReturnCode();
					// After the target retry, 0f52 is accepted unconditionally, and
					// DO_NOT_MAKE_DEFINED is not consulted; the pair always becomes Defined.
					if(CmdResult.parseResultType(p.getMostRecentMsgID()) == 0 ||
							"0f1b".equals(hwCode) || "0f53".equals(hwCode) || "0f16".equals(hwCode) || "0f52".equals(hwCode) ){

						p.setNewMsgID(successfulMessage, cmdTime);
						p.setNewState("Defined");
						p.setNewPendingState("");
						p.setNewTimestamp("");
						p.setNewIsConsistent(false);
						p.setNewIsShadowing(false);
						p.setNewIsNew(true);
						p.setNewIsInHWConsistencyGroup(false);
				}
				}
			}
		}
		
	}

}
