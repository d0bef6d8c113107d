package com.ibm.csm.server.session;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.HSIBCommandResult;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapResponsePacket;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies z/OS HyperSwap responses to CSM sessions. It sets the last results on pairs, detects
 * swaps when a ping shows no loaded config, and drives the HyperSwap load state of each sequence.
 */
public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager {

	/**
	 * Sets the first command result of a HyperSwap response as the last result on the pairs
	 * of every sequence loaded together with the given session and sequence.
	 * 
	 * @param sessionName
	 * @param sequenceName
	 */
	private void setLastResults(String sessionName, RMCmdResult result, ZOSHyperswapResponsePacket hsrp, String sequenceName) {
		String METHOD = "setLastResults";
		// This "session|sequence" key identifies the input sequence among the sequences loaded
		// with it. The input sequence is never skipped by the load-type check below.
		String inputSessSeq = sessionName + "|" + sequenceName;
		Log.entry(this, METHOD, inputSessSeq);
		// A null or empty result returns before any pair or sequence state is touched.
		if (result == null || result.getResults().length == 0) {
			Log.info(this, METHOD, "No CmdResults.");
			return;
		}
		// Only the first CmdResult is used.
		CmdResult first = result.getResults()[0];
		SequenceInfo inputSeqInfo = getSessionMgr().getSessionStateMgr(sessionName).getSequenceInfo(sequenceName);
		// Sequences with a different load type than the input one keep their last results.
		ArrayList<SequenceInfo> sequencesToLoad = findSequencesToLoad(sessionName, sequenceName);
		for (SequenceInfo seq: sequencesToLoad) {
			Log.trace(this, METHOD, "*****HYPERSWAP***** process last results for session " + seq.getSessionName() 
			+ " and sequence " + seq.getSequenceName());
			String currSessSeq = seq.getSessionName() + "|" + seq.getSequenceName();
			if (!currSessSeq.equals(inputSessSeq) && !areAllSeqsSameLoadType(inputSeqInfo, seq)) {
				Log.info(this, METHOD, "will not update last results because input session "
						+ sessionName + "|" + sequenceName 
						+ " does not have the same load type as "
						+ seq.getSessionName() + "|" + seq.getSequenceName());
				continue;
			}
			StateMgr stateMgr = getSessionMgr().getSessionStateMgr(seq.getSessionName());
			// This is read before the state can be set to HS_Disabled below. IWNR5422E is then
			// logged only for a sequence that was not already marked disabled.
			boolean seqAlreadyMarkedDisabled = stateMgr.isIOSDisabled(seq.getSequenceName());
			// The operator-disabled handling applies only under multi-target rules. Otherwise the
			// result is applied through the plain call after this if/else.
			if (isDisabledByOperatorMessage(first) && stateMgr.isMultiTargetMMRules()) {
				// HyperSwap was disabled by the operator: mark the sequence disabled for each other HyperSwap sequence.
				for (String sequence: findHSSequences(seq.getSessionName())) {
					if (!sequence.equals(seq.getSequenceName())) {
						SequenceInfo.IOSLoadState loadState = stateMgr.getSequenceInfo(seq.getSequenceName()).getIOSLoadState();
						// Only these four load states are moved to HS_Disabled. A sequence in any
						// other state keeps its state and its pair results from this branch.
						if (loadState == SequenceInfo.IOSLoadState.HS_Capable ||
								loadState == SequenceInfo.IOSLoadState.HS_Cmd_Available ||
								loadState == SequenceInfo.IOSLoadState.HS_Load_Issued ||
								loadState == SequenceInfo.IOSLoadState.HS_Disabled) {
							stateMgr.setIOSStateForSequence(seq.getSequenceName(), SequenceInfo.IOSLoadState.HS_Disabled);
							// The load state is not recomputed here, so HS_Disabled stays. Pairs
							// that already hold an operator-disabled result keep it.
							setLastResultsHelper(seq.getSessionName(), first, hsrp, seq.getSequenceName(), false, false, true);
						}
					}
				}				
			} else {	// success case
				if (first.isSuccessful() && stateMgr.isMultiTargetMMRules()) {
					// A disabled sequence only has its operator-disabled results overwritten
					for (String sequence: findHSSequences(seq.getSessionName())) {
						if (!sequence.equals(seq.getSequenceName())) {
							SequenceInfo.IOSLoadState loadState = stateMgr.getSequenceInfo(seq.getSequenceName()).getIOSLoadState();
							if (loadState == SequenceInfo.IOSLoadState.HS_Disabled) {
								// Only pairs with no last result or an operator-disabled last
								// result are overwritten. Any other pair counts as an error, which
								// holds the load state back from HS_Capable.
								setLastResultsHelper(seq.getSessionName(), first, hsrp, seq.getSequenceName(), true, true, false);
							}
						}
					}
				}
			}
			// This runs for every processed sequence, whichever branch was taken. It recomputes
			// the load state from the pairs that were updated.
			setLastResultsHelper(seq.getSessionName(), first, hsrp, seq.getSequenceName(), false, true, false);
			
			// log the IWNR5422E message if the sequence was not already marked disabled
			if (!seqAlreadyMarkedDisabled && first.getMsgKey().equals("IWNR5422E")) {
				Log.message(this, METHOD, first);
			}
		}
	}
	
	/**
	 * Helper method for setting last results on the pairs of a session/sequence.
	 * 
	 * @param sessionName
	 * @param first
	 * @param sequenceName
	 */
	private void setLastResultsHelper(String sessionName, CmdResult first, ZOSHyperswapResponsePacket hsrp, String sequenceName, 
			boolean onlyOverwriteDisabledByOperator, boolean recomputeIOSLoadState, boolean keepReasonCodeOnPair) {
		String METHOD = "setLastResultsHelper";
		String inputSessSeq = sessionName + "|" + sequenceName;
		Log.entry(this, METHOD, inputSessSeq + " recomputeIOSState: " + recomputeIOSLoadState);
		// Each helper call expands its input again to the sequences loaded with it. The same
		// load-type filter as in setLastResults applies.
		SequenceInfo inputSeqInfo = getSessionMgr().getSessionStateMgr(sessionName).getSequenceInfo(sequenceName);
		// Sequences with a different load type than the input one keep their last results.
		ArrayList<SequenceInfo> sequencesToLoad = findSequencesToLoad(sessionName, sequenceName);
		for (SequenceInfo seq: sequencesToLoad) {
			Log.trace(this, METHOD, "process last results for session " + seq.getSessionName() 
			+ " and sequence " + seq.getSequenceName());
			String currSessSeq = seq.getSessionName() + "|" + seq.getSequenceName();
			if (!currSessSeq.equals(inputSessSeq) && !areAllSeqsSameLoadType(inputSeqInfo, seq)) {
				Log.info(this, METHOD, "will not update last results because input session "
						+ sessionName + "|" + sequenceName 
						+ " does not have the same load type as "
						+ seq.getSessionName() + "|" + seq.getSequenceName());
				continue;
			}

			// set the last results on the pairs
			SessionMgr sessionMgr = getSessionMgr();
			if (sessionMgr == null) {
				Log.info(this, METHOD, "No SessionMgr object.");
				// This return, like the one for missing pairs below, ends processing for all
				// remaining sequences, not just this one.
				return;
			}
			// Decides how pairs are picked. In a hardware consistency group only members qualify;
			// otherwise only pairs that are not new qualify.
			boolean setIsHWCG = setIsHWCG(seq.getSessionName(), seq.getSequenceName());
			PairInfo pairInfo = sessionMgr.getPairInfo(seq.getSessionName(), seq.getSequenceName());
			Pair[] pairs = pairInfo.getPairs();
			if (pairs == null) {
				Log.info(this, METHOD, "No pairs object.");
				return;
			}
			int countUpdatedPairs = 0;
			int countErrorPairs = 0;
			for (int i = 0; i < pairs.length; i++) {
				PairLocal pair = Repository.pair.findPair(pairs[i].getSourceID(), pairs[i].getTargetID(), seq.getSessionName());
				// Only Prepared pairs are considered. On a load response every Prepared pair
				// qualifies; otherwise CG membership or not-new status must hold. An existing
				// IWNR5423E result is kept when the new result is IWNR5424E or IWNR5422E.
				if (pair != null
					&& pair.getState().equals("Prepared")
					&& (isLoadResponse(hsrp) || isBasicHSAndLoadedPair(setIsHWCG, pair) || isInTheCG(setIsHWCG, pair))
					// An IWNR5423E last result is not replaced by an IWNR5424E or IWNR5422E result.
					&& (pair.getLastResult() == null 
						|| !pair.getLastResult().getMsgKey().equals("IWNR5423E")
						|| (!first.getMsgKey().equals("IWNR5424E") 
							&& !first.getMsgKey().equals("IWNR5422E")))) {

					// A pair whose last result is null is updated even in this mode.
					if (onlyOverwriteDisabledByOperator && pair.getLastResult() != null && !isDisabledByOperatorMessage(pair.getLastResult())) {
						countErrorPairs++;
					}
					// keep an operator-disabled result on the pair
					else if (keepReasonCodeOnPair && pair.getLastResult() != null && isDisabledByOperatorMessage(pair.getLastResult())) {
						countErrorPairs++;
					}
					else {
						countUpdatedPairs++;
						pair.setLastResult(first);
						Repository.pair.updatePairLastResult(pair);
					}
				}
			}
			
			// With 4 pairs: 4 updated and success gives HS_Cmd_Available. 3 updated and 0 errors
			// gives HS_Capable. Any error pair leaves the state unchanged. An empty pair list or a
			// failed result never changes the state.
			if (recomputeIOSLoadState) {
				// all pairs were updated with a successful result
				if (countUpdatedPairs == pairs.length && first.isSuccessful() && pairs.length > 0) {
					sessionMgr.getSessionStateMgr(seq.getSessionName()).setIOSStateForSequence(seq.getSequenceName(), SequenceInfo.IOSLoadState.HS_Cmd_Available);					
				}
				// a successful result without pairs kept in error
				else if (first.isSuccessful() && countErrorPairs == 0 && pairs.length > 0) {
					sessionMgr.getSessionStateMgr(seq.getSessionName()).setIOSStateForSequence(seq.getSequenceName(), SequenceInfo.IOSLoadState.HS_Capable);					
				}
			}
			// Refresh the session state and its info
			sessionMgr.getSessionStateMgr(seq.getSessionName()).changeSessionStateAndUpdateInfo(sessionMgr.getSessionStateMgr(seq.getSessionName()).getState(), null);
		}
	}
	
	private boolean isLoadResponse(ZOSHyperswapResponsePacket hsrp) {
		// Response code 1 marks a load response. For it, every Prepared pair gets the result,
		// whatever its new or CG status.
		return hsrp.getResponseCode() == 1;
	}
	
	private boolean isBasicHSAndLoadedPair(boolean setIsHWCG, PairLocal pair) {
		// pairs in a basic hyperswap session get the last result if they are not new
		return !setIsHWCG && !pair.getIsNew();
	}
	
	private boolean isInTheCG(boolean setIsHWCG, PairLocal pair) {
		// in a hyperswap consistency group only the pairs in the group get the last result
		return setIsHWCG && pair.getIsInHWConsistencyGroup();
	}
	
	private boolean isDisabledByOperatorMessage(CmdResult result) {
		// Operator disable is IWNR5422E whose first insert is Integer.toHexString(32768), that is
		// "8000". This matches the 0x8000 status bit tested in processPingEvent.
		return result.getMsgKey().equals("IWNR5422E")
				&& result.getInserts() != null
				&& result.getInserts().length >= 1
				&& Integer.toHexString(32768).equals(result.getInserts()[0]);
	}
	
	/**
	 * Process a ping event for the session and sequence.
	 * @param sessionName
	 */
	public void processPingEvent(String sessionName, ZOSHyperswapResponsePacket hsrp, ZOSHyperswapHandler hyperswapHandler, String sequenceName) {
		// Forwards to the overload that takes the sequence name before the handler.
		processPingEvent(sessionName, hsrp, sequenceName, hyperswapHandler);
	}
	
	/**
	 * Process a ping event for the session and sequence.
	 * @param sessionName
	 */
	public void processPingEvent(String sessionName, ZOSHyperswapResponsePacket hsrp, String sequenceName, ZOSHyperswapHandler hyperswapHandler) {
		String METHOD = "processPingEvent";
		Log.info(this, METHOD, "processing for session " + sessionName + " and sequence " + sequenceName + " entry for token: " + hsrp.getRequestToken());
		
		// A standby server is only logged; processing continues.
		if (!getHaMgr().isActive()) {
			Log.info(this, "processPingEvent", "Standby Server");
		}
		
		SessionMgr sessionMgr = getSessionMgr();
		if (sessionMgr == null) {
			Log.info(this, "processPingEvent", "SessionMgr is null");
			return;
		}
		
		// Ignore the ping event reporting that a session purge has started (x'0800');
		// it is processed once the purge is complete.
		if (hsrp.getSessionStatusFlags() == 2048) {
			Log.info(this, "processPingEvent", "Purge in progress event --- ignore this event and process it only when the purge is complete.");
			return;
		}
		
		boolean lockheld = false;
		try {
			// Acquire the session lock
			Log.trace(this, "processPingEvent", "Obtaining lock");
			lockheld = true;
			StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
			stateMgr.getSessionLock().lockSession();
			
			boolean swapDone = false;
			// Pings for sequences without a loaded config are ignored.
			if (stateMgr.hasAnyConfigBeenLoaded(sequenceName)) {    
				if (isNotLoaded(hsrp)) {
					Log.info(this, METHOD, "no config so determine if the swap has occurred");
					// Check for a swap only if there is old hyperswap information.
					boolean setIsHWCG = setIsHWCG(sessionName, sequenceName);
					if (anyOld(setIsHWCG, sessionName, sequenceName)) {
						if (stateMgr.isMultiTargetMMRules()) {
							// Every HyperSwap sequence of the session is evaluated before any
							// action runs, so all decisions use the same pre-action state.
							List<Action> actions = new ArrayList<Action>(2);
							for (String sequence : findHSSequences(stateMgr)) {
								Action action = determineIfSwapOccurred(sessionName,
										sequence, hyperswapHandler, lockheld, setIsHWCG);
								actions.add(action);
							}
							// If any sequence swapped, only the swap actions are performed;
							// otherwise all actions are performed.
							if (hasSwapAction(actions)) {
								for (Action action : actions) {
									if (action instanceof PerformSwapAction) {
										action.performAction();
										swapDone = true;
									}
								}
							} else {
								for (Action action : actions) {
									action.performAction();
								}
							}
						}
						else {
							// Without multi-target rules only the pinged sequence is checked.
							Action action = determineIfSwapOccurred(sessionName, sequenceName, hyperswapHandler, lockheld, setIsHWCG);
							action.performAction();
							if (action instanceof PerformSwapAction) {
								swapDone = true;
							}
						}
					}
				}
				
				// Enablement is only evaluated when no swap was performed for this event.
				if (!swapDone) {
					Log.trace(this, "processPingEvent", "the swap was not done so check on hyperswap enablement");
					
					// Pass the ping response so that the enablement is determined for this event.
					determineHSIBEnablement(hsrp, lockheld, sequenceName, hyperswapHandler);

					boolean newEnabled = false;
					// Status bit 0x8000 set means HyperSwap is disabled; clear means enabled.
					if ((hsrp.getSessionStatusFlags() & 0x8000) != 0) {
						newEnabled = false;
					} else {
						newEnabled = true;
					}
					
					// Sessions in the Defined state get no enablement event.
					if (!sessionMgr.getSessionStateMgr(sessionName).getState().equals("Defined")) {
						processEnablementEvent(sessionName, newEnabled, lockheld, sequenceName);
					}
				}
			} else {
				Log.trace(this, "processPingEvent", "The session is no longer marked as having a loaded configuration so ignore the event");
			}
		} 
		catch(Exception e) {
			// Exceptions are logged and not rethrown; the finally block still releases the session
			// lock.
			Log.exception(this, "processPingEvent: operation received fatal error", e);
		}
		finally {
			// release the lock for the session
			if (lockheld) {
				lockheld = false;
				getSessionMgr().getSessionStateMgr(sessionName).getSessionLock().unlockSession();
			}
		}
		Log.info(this, "processPingEvent", "exit");
	}
	
	private boolean hasSwapAction(List<Action> actions) {
		for (Action action : actions) {
			if (action instanceof PerformSwapAction) {
				return true;
			}
		}
		return false;
	}
	
	private Action determineIfSwapOccurred(String sessionName, String sequenceName, ZOSHyperswapHandler hyperswapHandler, boolean lockheld, boolean setIsHWCG) {
		String METHOD = "determineIfSwapOccurred";
		// the event may be an old one, so a query is done to verify that there is no config loaded in the hw
		Log.info(this, METHOD, "Issuing a ping to HSIB to check on session status");
		// The event may be stale, so the sequence is pinged again before acting.
		HSIBCommandResult res = hyperswapHandler.pingHSIB(sessionName, hyperswapHandler.getDefaultTimeout(), sequenceName);
		
		if(res != null && res.getResults() != null) {
			if (isNotLoaded(res.getResults())) {
				Log.info(this, METHOD, "event was correct...config did go away...continue to process it for session " + sessionName);
				// check on the direction
				boolean dbDirection = getHyperswapDirectionFromDB(sessionName, sequenceName);
				boolean plxDirection = getHyperswapDirectionFromPLX(sessionName, sequenceName, dbDirection);
				Log.info(this, METHOD, "No current config. Swap occurred = " + (dbDirection != plxDirection));
				// A swap occurred when the direction stored in the DB differs from the one read
				// from the sysplex.
				if (dbDirection != plxDirection) {
					return new PerformSwapAction(sessionName, sequenceName, lockheld, setIsHWCG);
				}
				else {
					Log.info(this, METHOD, "no config --- disabling HyperSwap");
					return new PerformReloadAction(sessionName, sequenceName);
				}
			}
			// not a valid not loaded event so ignore the event
			else {
				Log.info(this, METHOD, "config found for session" + sessionName + " event must be an old event so ignore");
				return new NoAction(sessionName, sequenceName);
			}
		}
		// query failed so ignore the event
		else {
			Log.error(this, METHOD, "failed to requery hyperswap info...going to ignore the event for now...customer may have to do a refesh states");
			return new NoAction(sessionName, sequenceName);
		}
	}
	
	/**
	 * Separates deciding what to do from doing it, so processPingEvent can collect decisions for
	 * several sequences before running any.
	 */
	private abstract class Action {
		protected final String sessionName;
		protected final String sequenceName;
		private Action(String sessionName, String sequenceName) {
			this.sessionName = sessionName;
			this.sequenceName = sequenceName;
		}
		
		abstract void performAction();
	}
	
	private class NoAction extends Action {
		NoAction(String sessionName, String sequenceName) {
			super(sessionName, sequenceName);
		}
		
		void performAction() {
			// no action
		}
	}
	
	private class PerformSwapAction extends Action {
		private final boolean lockheld;
		private final boolean setIsHWCG;
		PerformSwapAction(String sessionName, String sequenceName, boolean lockheld, boolean setIsHWCG) {
			super(sessionName, sequenceName);
			this.lockheld = lockheld;
			this.setIsHWCG = setIsHWCG;
		}
		
		void performAction() {
			StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
			// this is a valid swap event so update the directional information
			processSwapEvent(sessionName, lockheld, sequenceName, false);
			
			// send a state change event with the new state if we are in a hyperswap consistency group
			if (setIsHWCG) {
				stateMgr.processEvent(getHyperSwapStateChangeEvent(stateMgr, sequenceName));						
			}
		}
	}
	
	private class PerformReloadAction extends Action {
		PerformReloadAction(String sessionName, String sequenceName) {
			super(sessionName, sequenceName);
		}
		
		void performAction() {
			// mark the sequence as not loaded or disable hyperswap, depending on the hyperswap rules in use
			SessionMgr sessionMgr = getSessionMgr();
			// New HyperSwap rules mark the sequence NOT_LOADED; older rules disable HyperSwap
			// instead.
			boolean isNewHSRules = sessionMgr.getSessionStateMgr(sessionName).isNewHyperSwapRules();
			if (isNewHSRules) {
				sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent("NOT_LOADED", sequenceName));
			}
			else {
				sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent("DISABLE_HYPERSWAP", sequenceName));
			}
		}
	}
	
	/**
	 * Ping all sessions currently in the cache and update them if the appropriate Hyperswap state is set.
	 */
	public void pingAllSessions() {
		// Reloads are allowed by default.
		pingAllSessions(false);
	}
	
	/**
	 * Ping all sessions currently in the cache and update them if the appropriate Hyperswap state is set.
	 */
	public void pingAllSessions(boolean doNotAttemptReload) {
		String METHOD = "pingAllSessions";
		Log.entry(this, METHOD, "doNotAttemptReload: " + doNotAttemptReload);
		
		// retrieve the list of sessions from the session manager
		SessionMgr sessionMgr = getSessionMgr();
		if (sessionMgr == null) {
			Log.error(this, "pingAllSessions", "SessionMgr is null");
			return;
		}
		SessionList sessionList = sessionMgr.getSessionOverviews();
		
		// With no sessions the migration property is not persisted.
		if (sessionList.isEmpty()) {
			Log.error(this, "pingAllSessions", "no sessions");
			return;
		}
		
		SessionOverview overviews[] = sessionList.getOverviews();

		boolean updatedAllConfigs = true;
		boolean updatedAtLeastOneConfig = false;
		// ping all sessions
		for (int i = 0; i < overviews.length; i++) {
			// ignore the sessions in a defined state
			if (!overviews[i].getState().equals("Defined")) {
				String sessionName = overviews[i].getSessionName();
				StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
				// Only sequences manageable by hyperswap or with the z/OS hardened freeze set are handled.
				for (String sequenceName: findHSSequences(sessionName)) {
					// Sequences with only z/OS hardened freeze set are not pinged; only their
					// loaded config is updated.
					if (isManageableByHyperswap(sessionName, sequenceName) ||
							stateMgr.isZOSHardenedFreezeSet(sequenceName)) {
						if (isManageableByHyperswap(sessionName, sequenceName)) {

							ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);
							if(hyperswapHandler == null) {
								Log.error(this,METHOD,"Hyperswap Handler is null");
								// This returns from the whole method, skipping the remaining
								// sessions and the migration property.
								return;
							}
							
							Log.info(this, "pingAllSessions", "ping session " + overviews[i].getSessionName());

							HSIBCommandResult res = hyperswapHandler.pingHSIB(overviews[i].getSessionName(), hyperswapHandler.getDefaultTimeout(), sequenceName);
							if(res != null && res.getResults() != null) {
								// With doNotAttemptReload, a not-loaded result falls through to
								// the else branch and is handled like a loaded config.
								if (isNotLoaded(res.getResults()) && !doNotAttemptReload) {
									Log.info(this, "pingAllSessions", "no config found for session " + overviews[i].getSessionName());
									clearCachedHSDirection(sessionName, sequenceName);

									boolean setIsHWCG = setIsHWCG(sessionName, sequenceName);
									// check on the direction as this event could be an old one
									boolean newDir = getHyperswapDirection(sessionName, sequenceName);
									// A not-loaded sequence counts as an update but never clears
									// updatedAllConfigs.
									updatedAtLeastOneConfig = true;
									// A swap is processed only when there is old HyperSwap info
									// and the direction differs from the DB.
									if (anyOld(setIsHWCG, sessionName, sequenceName)
											// when we had previous information and the direction has changed
											// then we had a successful swap event so process it
											&& newDir != getHyperswapDirectionFromDB(sessionName, sequenceName)) {
										processSwapEvent(sessionName, false, sequenceName, false);
										
										// send a state change event with the new state if we are in a hyperswap consistency group
										if (setIsHWCG) {
											stateMgr.processEvent(getHyperSwapStateChangeEvent(stateMgr, sequenceName));						
										}
									}
									else {
										// No config is loaded on the hw: mark the sequence accordingly and
										// reload the config if all its pairs are in the Prepared state.
										boolean isNewHSRules = sessionMgr.getSessionStateMgr(sessionName).isNewHyperSwapRules();
										if (isNewHSRules) {
											sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent("NOT_LOADED", sequenceName));
										}
										else {
											sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent("DISABLE_HYPERSWAP", sequenceName));
										}
										
										boolean reload = false;
										// The config is reloaded only if every pair of the
										// sequence is Prepared; otherwise the sequence goes to
										// MODE_ACTIVATED.
										if (Repository.pair.areAllPairsInSequenceInState(sessionName, sequenceName,
												"Prepared")) {
											Log.trace(this, "pingAllSessions", "all pairs in sequence " + sequenceName + " are in a Prepared state but no config was found on the hw...will perform reload");
											reload = true;
										}
										if (reload) {
											ArrayList<SequenceInfo> seqsToLoad = findSequencesToLoad(sessionName, sequenceName);
											sendSessionConfigurationSync(overviews[i].getSessionName(), sequenceName, hyperswapHandler.getDefaultTimeout(), false, false, seqsToLoad);
										}
										else {
											// transition the state to activated so the customer can reattempt the reload
											sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent("MODE_ACTIVATED", sequenceName));
										}
									}
								}
								else {
									determineHSIBEnablement(res.getResults(), false, sequenceName, hyperswapHandler);
									boolean updated = updateLoadedConfigOnce(overviews[i].getSessionName(), sequenceName);
									updatedAtLeastOneConfig |= updated;
									updatedAllConfigs &= updated;
								}
							}
							else {
								Log.error(this, "pingAllSessions", "res or res.getResults is null");
								// A failed ping keeps the migration property from being persisted.
								updatedAllConfigs = false;
							}
						} else {
							boolean updated = updateLoadedConfigOnce(overviews[i].getSessionName(), sequenceName);
							updatedAtLeastOneConfig |= updated;
							updatedAllConfigs &= updated;
						}
					}
				}
			}
		}
		
		// only persist the migration property when at least one config was updated and all updates succeeded
		if(updatedAtLeastOneConfig && updatedAllConfigs) {
			// Throwable is caught so a persist failure cannot escape the ping cycle.
			try {
				Log.debug(this,"pingAllSessions","Touch the persist property : CompletedConfigNameMigration");
				CSMConfiguration.persist("CompletedConfigNameMigration", "true");
			} catch (Throwable t) {
				Log.error(this,"pingAllSessions","Error persisting CompletedConfigNameMigration. "+t.getMessage());
			}
		}
		
		Log.info(this, "pingAllSessions", "Exit");
	}	
}
