package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.ProcessorHelper;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Low level ESS MM operations to be performed on the hardware.
 */

public class ESSMMDriver extends ESSBaseDriver implements MMInterface
{
	
	//flag indicating if the HW has been frozen
	private int frozenState = 0;
	
	/**
	 * Establishes the pairs in the target available state in the given direction.
	 * Pairs that fail with a hardware return code that requires them to be stopped
	 * first are assimilated again; pairs that succeed are marked as preparing with
	 * a pending duplex state.
	 * @param seqDirection the sequence direction
	 * @param pairsInTgtAvailable the pairs in the target available state
	 * @param strTime the time the command was triggered
	 * @param flags the command flags
	 * @return True if at least 1 pair was established otherwise false.
	 * @throws ControlException 
	 */
	private boolean startTargetAvailablePairs(boolean seqDirection, 
			Collection<PairExtended> pairsInTgtAvailable, String strTime, CmdFlags flags) 
	throws ControlException
	{
		final String METHOD = "startTargetAvailablePairs";
		
		entry(this, METHOD);
		
		PPRCFlags pprcFlags = buildHWFlags(1, flags);
		
		pprcFlags.addOption(42);
		pprcFlags.removeOption(7);
		
		copyCmd(seqDirection, pairsInTgtAvailable, "", pprcFlags,
				"IWNR2011I", strTime);
		
		ArrayList<PairExtended> problemPairs = new ArrayList<>(pairsInTgtAvailable.size());
		//these pairs need to be stopped to be established again
		ArrayList<PairExtended> stopPairs = new ArrayList<>(pairsInTgtAvailable.size());
		//these pairs were established successfully
		ArrayList<PairExtended> goodPairs = new ArrayList<>(pairsInTgtAvailable.size());
		//now check the session pairs as we will have a return code for tgt available
		Iterator<PairExtended> pairsInTgtAvailIterator = pairsInTgtAvailable.iterator();
		String associatedInactiveSequence = associatedInactiveSequence(seqDirection);
		while(pairsInTgtAvailIterator.hasNext())
		{
			PairExtended pEx = pairsInTgtAvailIterator.next();
			if(! pEx.isNewMsgIDSuccess())
			{
				if(("0fc3").equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					stopPairs.add(pEx);
					// Removing the pair from the caller's collection keeps it out of the marking
					// loop below and out of what the caller sees afterwards; 0fc2 pairs are also
					// assimilated again but stay in the collection.
					pairsInTgtAvailIterator.remove();
					continue;
				}
				else if(("0fc2").equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " failed due to fc2. Need to terminate and full copy");
					stopPairs.add(pEx);
				}
				else if(("0f52").equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " pair failed failback with a f52 error" +
							"...do not try to establish regularly");
				}
				else if(("0f13").equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " pair failed failback with a 0f13 error" +
							"...do not try to establish regularly");
				}
				else if(("0F60").equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " pair failed failback with a 0f60 error" +
							"...do not try to establish regularly");
				}
				else if(("100").equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " pair failed failback with Command Return Code of Disconnected" +
							"...do not try to establish regularly");
				}
				//failed after the command was sent
				else if(("101").equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " pair failed failback with Command Return Code of Disconnected after command sent" +
							"...do not try to establish regularly");
				}
				else if(("130").equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " pair failed failback with Command Return Code of Timeout" +
							"...do not try to establish regularly");
				}
				else if(("131").equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " pair failed failback with Command Return Code of ESS/DS Timeout" +
							"...do not try to establish regularly");
				}
				else if(("00000f01").equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " failed due to lack of resources... do not try to terminate.");
					//don't do anything...no resources to talk to device and add pairs
				}
				else
				{
					problemPairs.add(pEx);
					continue;
				}
			}
			else
			{
				// This is only called for pairs whose establish succeeded.
				turnOnCheckForMultiTargetFailoverForAssociatedPair(pEx, associatedInactiveSequence);
				goodPairs.add(new PairExtended(pEx));
			}
		}
		
		//need to terminate pairs that were already duplex before moving on
		if(! stopPairs.isEmpty())
		{
			//set the force f12 flag to true
			flags.addCmdOption(ContinuousCmdOption.FORCE_TERM_F12_PAIRS);
			// This adds the option to the caller's flags object, so it stays set for any later use
			// of the same flags. Assimilation runs before the success marking below.
			assimilatePairs(stopPairs, seqDirection, RMUtil.parseFormattedDate(strTime), flags,
					"IWNR2011I");
		}
		
		//mark the successfully established pairs
		boolean isAtLeastOnePairEstablished = false;
		// This loop sees the collection after 0fc3 pairs were removed, and marks only pairs whose
		// new message id is a success.
		for(PairExtended pTemp : pairsInTgtAvailable)
		{
			if(pTemp.isNewMsgIDSuccess())
			{
				isAtLeastOnePairEstablished = true;
				//the pair is shadowing, not yet consistent and no longer new
				pTemp.setNewIsShadowing(true);
				pTemp.setNewIsConsistent(false);
				pTemp.setNewIsNew(false);
				pTemp.setNewState("Preparing");
				//set pending state to duplex
				pTemp.setNewPendingState("DUPLEX");
				//now set direction and clear the timestamp
				pTemp.setNewDirection(seqDirection);
				// The timestamp is cleared with an empty string rather than null.
				pTemp.setNewTimestamp("");
			}
		}
		
		exit(this, METHOD, isAtLeastOnePairEstablished);
		
		// This is false when the collection was empty or no pair succeeded.
		return isAtLeastOnePairEstablished;
	}//end startTargetAvailablePairs
	
	/**
	 * Suspends the session -- this action will put the pairs in the
	 * sequence that can be stopped into a suspended state.
	 * @param strTime the present time stamp
	 * @param flags flags passed to the cmd
	 * @return the command results
	 * @throws ControlException 
	 */
	@Override
	public CmdResult[] stop(CmdFlags flags, String strTime) throws ControlException
	{
		final String METHOD = "stop";
		entry(this, METHOD);
		
		// Pre-purge handling runs before the pairs are read from the repository.
		getStateMgr().handlePrePurgeOnStartGC(this.sequenceName);
		
		Collection<PairLocal> allPairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
		
		//some pairs should not be stopped as they are in a state that will not allow it
		ArrayList<PairExtended> pairsToStop = new ArrayList<PairExtended>(allPairs.size());
		//flag to indicate if all pairs for the driver are being stopped
		boolean allPairsForDriver = true;
		
		if(flags.isOptionSet(ContinuousCmdOption.INCLUDE_SUSPENDED_PAIRS))
		{
			trace(this, METHOD, "INCLUDE_SUSPENDED_PAIRS option is set...will issue to suspended pairs as well");
		}
		
		for(PairLocal pair : allPairs)
		{
			trace(this, METHOD, "pair src:" + pair.getSourceID() + " pair tgt:" + pair.getTargetID() +
					" state=" + pair.getState() + " pendingstate=" + pair.getPendingState());
			// This branch comes before the plain Target Available check, so with the option set
			// such pairs are only updated in the repository. They are never sent to the hardware
			// and do not clear allPairsForDriver.
			if("Target Available".equals(pair.getState()) && flags.isOptionSet(ContinuousCmdOption.SET_TA_PAIRS_TO_SUSPENDED))
			{
				trace(this, METHOD, "pair is TA and option set to change to TA: " + pair.getSourceID());
				Repository.pair.updatePairState(pair, "Suspended");
			} else if (pair.getPendingState().equals("SUSPENDED")) {
				allPairsForDriver = false;
			} else if (pair.getState().equals("Defined")
					&& (pair.getPendingState() == null || pair.getPendingState().equals(""))) {
				allPairsForDriver = false;
			} else if ("Suspended".equals(pair.getState())
					&& (! flags.isOptionSet(ContinuousCmdOption.INCLUDE_SUSPENDED_PAIRS))) {
				allPairsForDriver = false;
			} else if ("Target Available".equals(pair.getState())) {
				allPairsForDriver = false;
			} else {
				// A pair is stopped only if none of the branches above excluded it. Every excluded
				// pair other than the repository-updated Target Available ones makes
				// allPairsForDriver false.
				pairsToStop.add(new PairExtended(pair));
			}
		}
		
		return stop(pairsToStop, flags, strTime, allPairsForDriver);
	}//end stop
	protected CmdResult[] stop(Collection<PairExtended> pairs, CmdFlags flags, String strTime) throws ControlException
	{
		// This overload never reports that all pairs of the driver are being stopped.
		return stop(pairs, flags, strTime, false);
	}
	/**
	 * Suspends the given pairs in the sequence direction and updates their
	 * state in the database.
	 * @param pairs the pairs to suspend
	 * @param flags the command flags
	 * @param strTime the timestamp
	 * @param allPairsForDriver true if all pairs of the driver are being stopped
	 * @return the command results
	 * @throws ControlException 
	 */
	protected CmdResult[] stop(Collection<PairExtended> pairs, CmdFlags flags, String strTime,
			boolean allPairsForDriver) throws ControlException
	{
		final String METHOD = "stop";
		
		entry(this, METHOD);
		
		Date cmdTime = RMUtil.parseFormattedDate(strTime);
		RMUtil.getFormattedDate(cmdTime);
		
		
		boolean sequenceDirection = getSequenceDirection();
		
		ArrayList<PairExtended> suspendedPairs = new ArrayList<PairExtended>(pairs.size());
		
		// An empty collection returns before any hardware command is sent.
		if(pairs.size() <= 0)
		{
			exit(METHOD, "There are no pairs to suspend");
			//return an empty array here, this is ok
			return new CmdResult[0];
		}
		
		PPRCFlags pprcFlags = new PPRCFlags(4, null);
		
		copyCmd(sequenceDirection, pairs, "SUSPENDED", pprcFlags, "IWNR2012I", strTime);
		
		for(PairExtended pEx : pairs)
		{
			// A stopped pair is recognised by its most recent message id matching the stop success
			// id, not by a return code.
			if("IWNR2012I".equals(pEx.getMostRecentMsgID()))
			{			
				
				//the option decides whether the pair is reported consistent after the stop
				if(flags.isOptionSet(ContinuousCmdOption.MM_CONSISTENT_AFTER_STOP))
				{
					pEx.setNewIsConsistent(true);
				}
				else
				{
					pEx.setNewIsConsistent(false);
				}
				pEx.setNewState("Suspended");
				pEx.setNewIsShadowing(false);
				//add to arraylist
				suspendedPairs.add(pEx);
			}
			else if(("0f52").equals(pEx.getHWReturnCode()))
			{
				if ("Target Available".equals(pEx.getState())) {
					trace(this, METHOD, "Pair is target available, not moving to suspended.");
				} else {
					pEx.setNewState("Suspended");					
				}
				pEx.setNewIsShadowing(false);
				pEx.setNewIsConsistent(false);
				
				trace(this, METHOD, "ignore 0f52 error on a stop as the source should be suspended");
				// A stop that fails with 0f52 is rewritten to the stop success message, so results
				// report it like a suspended pair. This is an exact, case-sensitive match, unlike
				// the return code checks in startTargetAvailablePairs.
				pEx.setNewMsgID("IWNR2012I", RMUtil.parseFormattedDate(strTime));
			}
		}
		
		//now update the local db
		updatePairsInDB(pairs);
			
		exit(this, METHOD);
		
		// The results cover every pair passed in, not only those collected in suspendedPairs.
		return ResultPackage.cmdExit(pairs, false, null, cmdTime);
	}//end of stop
	
	/**
	 * Terminates the pairs in a sequence...this method is also responsible for removing
	 * the consistency group on a target available sequence.
	 * @param flags per command option settings
	 * @param strTime the timestamp
	 * @return CmdResults.
	 * @throws ControlException 
	 */
	@Override
	public CmdResult[] terminate(CmdFlags flags, String strTime) throws ControlException
	{
		entry(this, "terminate");
		
		Date cmdDate = RMUtil.parseFormattedDate(strTime);
		
		// With this option no hardware command is issued. Only the pending state of non-defined
		// pairs is set in the repository, and the result is empty.
		if(flags.isOptionSet(ContinuousCmdOption.NO_TERMINATE_MARK_TGT_DEFINED))
		{
			Repository.pair.updatePairPendStateByDriverPairNotDefined(sessionName, driverName, "Tgt_Defined", sequenceName);
			exit(this, "terminate", "the option to not issue terminate was specified...only update pending state on pairs to tgt defined");
			return new CmdResult[0];
		}
		
		Collection<PairLocal> allPairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
		//pairs to terminate
		Set<PairExtended> pairsToTerminate = new HashSet<PairExtended>(allPairs.size());
		//defined pairs that are partly failed over and are terminated separately
		Set<PairExtended> partlyFailedOverPairsToTerminate = new HashSet<PairExtended>(allPairs.size());
		//all pair extended elements
		Collection<PairExtended> allPairEx = new ArrayList<PairExtended>(allPairs.size());
		//pairs that need to be cleared
		Collection<PairExtended> pairsToClearMsg = new ArrayList<PairExtended>(allPairs.size());
		
		//flag if we should only terminate pairs that are defined
		boolean terminateOnlyDefinedPairs = false;
		//if this option is set, only issue terminate to  pairs that are defined
		if(flags.isOptionSet(ContinuousCmdOption.TERM_ONLY_DEFINED_PAIRS))
		{
			terminateOnlyDefinedPairs = true;
			trace(this, "terminate", "TERM_ONLY_DEFINED_PAIRS is set so only issue terminate to pairs that are defined");
		}
		
		//flag indicating we only terminate pairs with a 6k/800 device in their copyset
		boolean terminateIf6k800InCopySet = false;
		
		//if this option is set, only terminate pairs where only if the pair has a 6k/800 pprc dev id in the copyset id of the pair
		//then issue terminate to it
		if(flags.isOptionSet(ContinuousCmdOption.TERM_IF_6K_800_IN_COPYSET))
		{
			trace(this, "terminate", "TERM_IF_6K_800_IN_COPYSET is set...so will need to check each volume in each copyset of the pairs for device type");
			terminateIf6k800InCopySet = true;
		}
		
		//indicates if we are only want to terminate non failed over pairs...this occurs when a MT pair has been partly
		//failed over.  Flag needs to be accessible for the inner loop
		boolean terminateOnlyNonFailedOverMTPairs = false;
		
		if(flags.isOptionSet(ContinuousCmdOption.TERM_ONLY_NON_FAILED_OVER_MT_PAIRS))
		{
			
			trace(this, "terminate", "TERM_ONLY_NON_FAILED_OVER_MT_PAIRS is set...only terminate MT pairs that are not fully failed over");
			//only terminate non failed over pairs
			terminateOnlyNonFailedOverMTPairs = true;
		}
		
		//only terminate pairs whose copysets have a defined pair in the other sequence
		if(flags.isOptionSet(ContinuousCmdOption.TERM_ONLY_IF_SEQ_X_DEFINED))
		{
			// In this branch the other terminate filters are not applied. Only the copyset match
			// decides, and no messages are cleared.
			String sequenceToQuery = flags.getOptionParameter(ContinuousCmdOption.TERM_ONLY_IF_SEQ_X_DEFINED);
			trace(this, "terminate", "TERM_ONLY_IF_SEQ_X_DEFINED flag is set. Sequence " 
									+ sequenceToQuery + " will be checked.");
			
			for (PairLocal pairLocal : allPairs) {
				PairExtended pair = new PairExtended(pairLocal);
				allPairEx.add(pair);
			}
			
			//get the copysetids for the pairs
			String[] copysetIDs = getCopySetIDsFromPairs(allPairEx);
			
			Set<String> otherSeqDefCpSetIDs = Repository.pair.findCopysetIDsForPairsBySequenceAndState(sessionName, 
												sequenceToQuery, copysetIDs, "Defined");
			
			//iterate over the pairs again and check against the set
			for (PairExtended pair : allPairEx) {
				//if the pair copysetID exists in the othersequence define copysetIDs, then add to terminate set
				if(otherSeqDefCpSetIDs.contains(pair.getCopysetID()))
				{
					pairsToTerminate.add(pair);
				}
			}
		} else {
			for (PairLocal pairLocal : allPairs) {
				PairExtended pair = new PairExtended(pairLocal);
				//keep every pair so the db update covers all of them
				allPairEx.add(pair);
				trace(this, "terminate", "pair state: " + pair.getState() + " pair pending state: " + pair.getPendingState());
				
				boolean pairIsPartlyFailedOver = this.isMTPairPartlyFailedOver(pair);
	
				//don't terminate pairs that are tgt define pending and option to ignore pairs in this state is set
				if((flags.isOptionSet(ContinuousCmdOption.DONT_TERM_IF_PAIRS_TGT_DEFINED_PENDING)) 
						&& ("Tgt_Defined".equals(pair.getPendingState())))
				{
					// Because of the else-if, the 6k/800 copyset check is only made for pairs that
					// were not already skipped here.
					continue;
				}
				else if(terminateIf6k800InCopySet)
				{
					//see if we need to do anything with this pair
					boolean hasCopyset = doesPairHave6k800InTheCopyset(pair);
					if(! hasCopyset)
					{
						continue;
					}
				}
				
				//should only terminate defined pairs
				if(terminateOnlyDefinedPairs)
				{
					// When this option is set it takes precedence over
					// TERM_ONLY_NON_FAILED_OVER_MT_PAIRS, and undefined pairs are skipped
					// entirely.
					if(pair.getState().equals("Defined"))
					{
						pairsToTerminate.add(pair);
					}
					continue;
				}
				//be very careful to not terminate the tgt if issuing a terminate for a mt sequence
				else if(terminateOnlyNonFailedOverMTPairs)
				{
					// Under this option only partly failed over pairs are terminated; every other
					// pair is left alone.
					if(pairIsPartlyFailedOver)
					{
						pairsToTerminate.add(pair);
					}
					continue;
				}
				//if the pair state or pending state are defined a term may not be needed and 
				//we may need to set messages
				if((pair.getState().equals("Defined") && pair.getPendingState().equals("")) || pair.getPendingState().equals("Defined"))
				{
					//we need to keep track of the pairs that dont need action so that the db can be updated appropriately
					if((!flags.isOptionSet(ContinuousCmdOption.TERM_DEFINED_PAIRS)) && !pair.getIsInHWConsistencyGroup())
					{
						//partly failed over pairs are terminated separately
						if(pairIsPartlyFailedOver)
						{
							// Partly failed over defined pairs are terminated in a second pass
							// below with TERM_ONLY_NON_FAILED_OVER_MT_PAIRS added.
							partlyFailedOverPairsToTerminate.add(pair);
						}
						else
						{
							pair.setNewMsgID("IWNR2013I", cmdDate);
							//clear old pair timestamp
							pair.setNewTimestamp("");
							//add this pair to the list to clear messages
							pairsToClearMsg.add(pair);						
						}
						continue;
					}
					else
					{
						//add to the collection for termination
						pairsToTerminate.add(pair);
					}
				}
				else
				{
					//add to the collection for termination
					pairsToTerminate.add(pair);
				}
			}
		//end of else with copyset id boolean
		}
		
		ArrayList<CmdResult> allResults = new ArrayList<CmdResult>();
		
		if(pairsToTerminate.size() > 0)
		{
			CmdResult[] termresults = this.terminate(pairsToTerminate, flags, "IWNR2013I", strTime);
			ProcessorHelper.mergeResults(termresults, allResults);
		}
		
		if(partlyFailedOverPairsToTerminate.size() > 0)
		{
			//add the option to only term non failed over MT pairs
			flags.addCmdOption(ContinuousCmdOption.TERM_ONLY_NON_FAILED_OVER_MT_PAIRS);
			CmdResult[] partlyfailedoveresults = this.terminate(partlyFailedOverPairsToTerminate, flags, "IWNR2013I", strTime);
			ProcessorHelper.mergeResults(partlyfailedoveresults, allResults);
		}
		

		//only update the db if any pair was terminated or cleared
		if(pairsToTerminate.size() <= 0  && partlyFailedOverPairsToTerminate.size() <= 0 && pairsToClearMsg.size() <= 0)
		{
			trace(this, "terminate", "there were no pairs that needed terminating or clearing");
		}
		else
		{
			//now update the local db
			updatePairsInDB(allPairEx);
		}
		
		exit(this, "terminate");
		//return the CmdResults
		return allResults.toArray(new CmdResult[allResults.size()]);
	}//end of terminate
	
	/**
	 * this method performs the actual terminate on the pairs and closes the hardware
	 * consistency group if there is one
	 * @param pairs the pairs to terminate
	 * @param flags the command flags
	 * @param msgIDToSet the message id set on success
	 * @param strTime the timestamp
	 * @return the command results
	 * @throws ControlException 
	 */
	protected CmdResult[] terminate(Collection<PairExtended> pairs, CmdFlags flags, String msgIDToSet, String strTime) throws ControlException
	{
		entry(this, "terminate");
		Vector<CmdResult> additionalMessages = new Vector<CmdResult>();
		
		boolean issueTerminate = true;
		
		Date cmdTime = RMUtil.parseFormattedDate(strTime);
		
		//get the sequence dir so we can determine which ioport sessions to use
		boolean sequenceDirection;
		try
		{
			// The direction is read from the database, not from getSequenceDirection. A database
			// failure is reported as IWNR2999E.
			sequenceDirection = SessionDBCmdHandler.findSequenceDirection(this.sessionName, this.sequenceName);
		}
		catch (CSMDBException e)
		{
			Log.exception(this, "exception", e);
			throw new ControlException("IWNR2999E", new String[]{});
		}
		
		
		
		entry(this, "terminate", "direction is:" + sequenceDirection);
		
		// When this holds, nothing is sent to the hardware and the pairs are returned as they came
		// in.
		if(flags.isOptionSet(ContinuousCmdOption.TERM_6K_ESS_PAIRS_ONLY) && hardwareSupportsForceFailover()){
			trace(this, "terminate", "terminate only 6k ess is set...don't issue terminate");
			issueTerminate = false;
		}
		
		if(issueTerminate)
		{
		//get the hw consistency group; if one exists it is closed after the terminate
			String hwCGName = this.getHWCGName();
			trace(this, "terminate", "Consistency Group name = " + hwCGName);
		
		// Even with no pairs, an existing hardware consistency group is still closed. Its result
		// is returned if there is one, otherwise an empty array.
		if (pairs.size() == 0)
		{
			trace(this,"terminate", "0 pairs");
			if((hwCGName != null) && (!hwCGName.equals("")))
			{
				CmdResult cr = closeHWCGroup();
				if(cr != null)
				{
					return new CmdResult[]{cr};
				}
			}
			//return empty
			return new CmdResult[0];
		}
		
		
		if((hwCGName != null) && (!hwCGName.equals("")))
		{
			try
			{
				// A failure to change session membership is only logged, and the terminate still
				// goes ahead.
				manageSessionMemberCmd(1, pairs, false, sequenceDirection);
			}
			catch(HWException hwe)
			{
				Log.exception(this, "terminate", hwe);
			}
			
			// The terminate is issued before the consistency group is closed. A null result from
			// closeHWCGroup adds no message.
			terminateBasic(sequenceDirection, pairs, msgIDToSet, strTime, flags);
			//close the consistency group here
			CmdResult cr = closeHWCGroup();
			if(cr != null)
			{
				additionalMessages.add(cr);
			}			
		}
		else
		{
			// The heartbeat is stopped only on the path without a hardware consistency group.
			if(isHeartbeatPropOn())
			{
				//stop the heartbeat before terminating
				hwStopHeartbeat(sequenceDirection);
			}
			
			terminateBasic(sequenceDirection, pairs, msgIDToSet, strTime, flags);
			}

			if(flags.isOptionSet(ContinuousCmdOption.TERM_ONLY_DEFINED_PAIRS))
			{
				//also terminate the pairs in the opposite direction
				trace(this, "terminate", "TERM_ONLY_DEFINED_PAIRS is set so terminate in the opposite direction");
				// With TERM_ONLY_DEFINED_PAIRS the same pairs are terminated in both directions
				// with the same message id.
				terminateBasic(!sequenceDirection, pairs, msgIDToSet, strTime, flags);
			}
		}			
		
		exit(this, "terminate");

		return ResultPackage.cmdExit(pairs, false, additionalMessages, cmdTime);	
	}
	
	/**
	 * sends the command to the hardware to do a freeze on the sequence and updates
	 * the pairs according to the result
	 * @param flags the command flags
	 * @param strTimestamp the timestamp used for this cmd
	 * @return the command results
	 * @throws ControlException if the sequence direction cannot be read
	 */
	@Override
	public CmdResult[] freeze(CmdFlags flags, String strTimestamp) throws ControlException
	{		
		// Checked before the entry trace, so a null timestamp fails without any hardware or
		// database work.
		if(strTimestamp == null)
		{
			throw new IllegalArgumentException("The timestamp parameter cannot be null.");
		}
		
		entry(this, "freeze");
		
		Date cmdTime = RMUtil.parseFormattedDate(strTimestamp);
		
		
		//get the sequence dir so we can determine which ioport sessions to use
		boolean sequenceDirection;
		try
		{
			sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
		}
		catch (CSMDBException e)
		{
			Log.exception(this, "exception", e);
			throw new ControlException("IWNR2999E", new String[]{});
		}

		// The freeze is skipped only when the option is set, a config has been loaded and the
		// sequence is connected. Nothing is written to the database in that case.
		if(flags.isOptionSet(ContinuousCmdOption.DO_NOT_FREEZE_IF_CONFIG_LOADED) && getStateMgr().hasAnyConfigBeenLoaded(getSequenceName())
				&& getStateMgr().isIOSConnected(sequenceName))
		{
			exit(this, "config is loaded...freeze not issued to hw");
			return new CmdResult[]{};
		}
		
		
		CommandResult hwResult = null;
		
		try
		{
			FreezeThawFlags ftFlags = new FreezeThawFlags(1);
			
			hwResult = hwFreezeThawCmd(sequenceDirection, ftFlags);
		}
		catch(HWException hwe)
		{
			Log.exception(this, "freeze", hwe);
			// On a hardware exception every pair of the driver gets the exception's message id and
			// a cleared pending state. Its other state is left unchanged.
			Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
			Collection<PairExtended> pExList = new ArrayList<PairExtended>(pairs.size());
			for(PairLocal pair : pairs)
			{
				PairExtended pEx = new PairExtended(pair);
				pEx.setNewPendingState("");
				pEx.setNewMsgID(hwe.msgID, cmdTime);
				pExList.add(pEx);
			}
			
			updatePairsInDB(pExList);
			
			exit(this, "freeze");
			return ResultPackage.cmdExit(pExList, true, null, cmdTime);
		}

		//check to see the result of the individual commands
		if(hwResult.getResultType() != 0)
		{
			Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
			
			ArrayList<CmdResult> additionalMsgs = new ArrayList<CmdResult>(pairs.size());
			//the command could have failed but we may still have individual hw messages
			//set the header message
			additionalMsgs.add(new CmdResult(hwResult.getMsgKey(), hwResult.getInserts()));
			//get the individual results array
			CommandResult[] hwCR = hwResult.getTheResults();
			// The individual results may be null. In that case only the header message is
			// returned.
			if( hwCR != null)
			{
				trace(this, "freeze", "There are individual hardware messages.");
				for(int i = 0; i < hwCR.length; i++)
				{
					additionalMsgs.add(hwCR[i]);
				}
			}
			
			Collection<PairExtended> pExList = new ArrayList<PairExtended>(pairs.size());
			for(PairLocal pair : pairs)
			{
				PairExtended pEx = new PairExtended(pair);
				pEx.setNewTimestamp("");
				pEx.setNewPendingState("");
				pEx.setNewState("Unknown");
				pEx.setNewIsShadowing(false);
				pEx.setNewIsConsistent(false);
				pEx.setNewMsgIDWithHWReturnCode("IWNR2109E", cmdTime, hwResult.getMsgKey());
				pExList.add(pEx);
			}
			//now update the local db
			updatePairsInDB(pExList);
			
			exit(this, "freeze");
	
			return ResultPackage.cmdExit(pExList, true, additionalMsgs, cmdTime);
		}

		// The frozen state is recorded only after a successful freeze: 1 for a true direction, 2
		// for false. Its initial 0 means no freeze has been recorded by this driver.
		if(sequenceDirection)
		{
			frozenState = 1;
		}
		else
		{
			frozenState = 2;
		}
		
		//mark all pairs of the driver as suspended with the freeze message
		Repository.pair.updateAllPairsInDriverAfterCmd(sessionName, driverName, "Suspended", "",
				"IWNR2014I", new String[]{}, cmdTime, sequenceName);
		
		exit(this, "freeze");
		
		// On success the updated state is only in the repository; no per-pair results are
		// returned.
		return new CmdResult[]{};
	}
}
