package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class ESSMMDriver extends ESSBaseDriver implements MMInterface {

	/**
	 * Thrown when the session or a pair changed while a hardware query was running, so the caller
	 * can discard this pass.
	 */
	protected static class PairChangedDuringHWQueryException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	private boolean isHeartbeatOnForDriver = false;
	private boolean isShutdownMode = false;

	/**
	 * Reconciles each pair's stored state with the hardware state seen from the given direction
	 * and stages the new values on the PairExtended copies. All of them are written in one DB
	 * update at the end. Returns an "UNEXPECTED Suspend" event only when a pair that was not
	 * expected to suspend is now consistent-suspended; otherwise it returns null.
	 */
	private StateChangeEvent stateCheckByDirection(
			boolean direction,
			Collection<PairLocal> pairs,
			Date cmdTime,
			boolean hs_hwdir,
			boolean hyperswapDone) throws PairChangedDuringHWQueryException {
		final String METHOD = "stateCheckByDirection";
		entry(this, METHOD, "direction:"+direction);
		
		String timestamp = RMUtil.getFormattedDate(cmdTime);
		// do a hardware query at the specified source site for all specified pairs
		Hashtable<PairLocal, Relationship> pairResults;
		pairResults = hwQueryPairs(direction, pairs);
		// Every hardware query is followed by this check, so results taken while the session moved
		// on are thrown away instead of being written over newer DB state.
		if(didPairChangeDuringQuery(pairs, direction))
			throw new PairChangedDuringHWQueryException();
		
		Collection<PairExtended> updatedPairs = refreshPairInfo(pairs);

		// Variables below are lazy loaded
		Collection<PairExtended> hsIOSDisconnectedTargetQuery = null;
		Hashtable<PairExtended, Relationship> reverseQuery = null;
		Hashtable<PairExtended, Relationship> targetQuery = null;
		Hashtable<PairExtended, Relationship> listOfTgtRequeryPairs = null;
		
		// pairs to be terminated after a hyperswap, keyed by source id
		Hashtable<String, PairExtended> termPairs = new Hashtable<String, PairExtended>();
		boolean returnSuspendEvent = false;
		
		for (PairExtended pEx : updatedPairs) {
			Relationship relationship = pairResults.get(pEx);
			if (relationship == null) {
				trace(this, METHOD, "No Relationship returned for " + pEx.getSourceID());
				// a Target Available pair, or a Suspended pair already recovered to the secondary site,
				// keeps its state instead of becoming Unknown
				if("Target Available".equals(pEx.getState())){
					trace(this, METHOD, pEx.getSourceID() + " Is Target Available, will NOT set to Unknown.");
				}else if("Suspended".equals(pEx.getState())
				&& "Tgt_Defined".equals(pEx.getPendingState())){
					trace(this, METHOD, pEx.getSourceID() + " Is Suspended but we already did a recover to the secondary site...do not mark as unknown");
				}
				else{
					pEx.setNewState("Unknown");
					// When the last result is null or is IWNR5429E, the state still changes to
					// Unknown but the message is left as it is.
					if(pEx.getLastResult() != null && !"IWNR5429E".equals(pEx.getLastResult().getMsgKey())){
						pEx.setNewMsgID("IWNR2110E",cmdTime);
					}
				}
				continue;
			}

			String hwPairState = relationship.getPairState();
			trace(this, METHOD, "HWPair state " + pEx.getSourceID() + " : " + pEx.getTargetID() + " = " + hwPairState);
			// A relationship without a pair state leaves the pair unchanged.
			if (hwPairState == null) {
				trace(this, METHOD, "hwState is null for source: " + pEx.getSourceID() + " target: " + pEx.getTargetID());
				continue;
			}
			if (!hyperswapDone) { // Don't do state update if in hyperswap.
				/* Begin state updates based on hardware state. */
				if (pEx.getState().equals("Unknown")) {

					if(pEx.getLastResult() != null && !"IWNR5429E".equals(pEx.getLastResult().getMsgKey())){
						pEx.setNewMsgID("IWNR2071I",cmdTime);
					}

					if (hwPairState.equals("DUPLEX")) {
						pEx.setNewState("Prepared");
						pEx.setNewIsConsistent(true);
						pEx.setNewIsNew(false);
						pEx.setNewIsShadowing(true);
					} else if (hwPairState.equals("SYNCHRONIZING")) {
						pEx.setNewState("Preparing");
						pEx.setNewIsConsistent(false);
						pEx.setNewIsNew(false);
						pEx.setNewIsShadowing(true);
					} else if (hwPairState.equals("SUSPENDED")) {
						// These queries run lazily and at most once per call, covering all pairs,
						// and are then reused for every later SUSPENDED pair.
						if (reverseQuery == null) {
							trace(this, METHOD, "Need to query the target relationships.");
							// We now get a hashtable where the key is the pair object and the value is a relationship object
							reverseQuery = hwQueryPairs(false, direction, updatedPairs);
							if(didPairChangeDuringQuery(pairs, direction))
								throw new PairChangedDuringHWQueryException();
						}

						if (targetQuery == null) {
							trace(this, METHOD, "Need to query at the target itself");
							// Queries from the opposite direction, so the target volume's own
							// relationship is seen.
							targetQuery = hwQueryPairs(true, !direction, updatedPairs);
							if(didPairChangeDuringQuery(pairs, direction))
								throw new PairChangedDuringHWQueryException();
						}

						Relationship revRel = reverseQuery.get(pEx);
						Relationship tgtRel = targetQuery.get(pEx);
						// Branch order matters here: a DUPLEX reverse relationship wins over the
						// failover checks below.
						if (revRel!=null && "DUPLEX".equals(revRel.getPairState())== true) {
							trace(this, METHOD, pEx.getSourceID() + " is Suspended Consistent; Heartbeat was on and target is DUP.");
							pEx.setNewState("Suspended");
							pEx.setNewPendingState("");
							pEx.setNewIsConsistent(true);
							pEx.setNewIsShadowing(false);
							pEx.setNewMsgID("IWNR2052E", cmdTime);
							pEx.setNewSusReasonCode(String.valueOf(relationship.getStateChangeReasonCode()));
						} else if (tgtRel!=null 
								&& tgtRel.isPairState("Defined")!=true
								&& !iszOSHyperSwap() && !getStateMgr().hasHyperswapConfigBeenLoaded(pEx.getSequenceName())){
							trace(this, METHOD, pEx.getSourceID() + " pair states unknown detected failover condition.");
							pEx.setNewIsShadowing(false);
							pEx.setNewState("Target Available");
							pEx.setNewPendingState("");
							pEx.setNewPendingReasonCode(0);
							pEx.setNewIsNew(false);
							if("Suspended".equals(pEx.getState())){
								pEx.setNewMsgID("IWNR2746E", cmdTime);
							}else{
								pEx.setNewMsgID("IWNR2745E", cmdTime);
								pEx.setNewIsConsistent(false);
							}
						} else if (tgtRel!=null && tgtRel.isPairState("Defined")!=true
								&& getStateMgr().hasHyperswapConfigBeenLoaded(pEx.getSequenceName())){
							trace(this, METHOD, pEx.getSourceID() + " pair states unknown isSuspended consistent.");
							pEx.setNewState("Suspended");
							pEx.setNewPendingState("");
							pEx.setNewIsConsistent(true);
							pEx.setNewIsShadowing(false);
							pEx.setNewMsgID("IWNR2052E", cmdTime);
							pEx.setNewSusReasonCode(String.valueOf(relationship.getStateChangeReasonCode()));
						} else {
							trace(this, METHOD, pEx.getSourceID() + " pair states unknown isSuspended Inconsistent.");
							pEx.setNewState("Suspended");
							pEx.setNewPendingState("");
							pEx.setNewIsConsistent(false);
							pEx.setNewIsShadowing(false);
							pEx.setNewMsgID("IWNR2051E", cmdTime);
							pEx.setNewSusReasonCode(String.valueOf(relationship.getStateChangeReasonCode()));
						}

					} else if (hwPairState.equals("Defined")) {
						// the hardware state is defined but the DB state is unknown;
						// unless a recover to the target is pending, update the db
						// to be defined and set isNew
						if(!pEx.getNewPendingState().equals("Tgt_Defined")){
							pEx.setNewState("Defined");
							pEx.setNewIsConsistent(false);
							pEx.setNewIsShadowing(false);
							pEx.setNewPendingState("");
							pEx.setNewTimestamp("");
							pEx.setNewIsNew(true);
							pEx.setNewIsInHWConsistencyGroup(false);
						}
					}
				} else {
					/*
					 * Database state is not unknown.
					 */
					if (hwPairState.equals("SUSPENDED")) {
						if(targetQuery == null){
							// query the target to find out if the pair is suspended because of a failover
							targetQuery = hwQueryPairs(true, !direction, updatedPairs);
							if(didPairChangeDuringQuery(pairs, direction))
								throw new PairChangedDuringHWQueryException();
						}

						// check for a failover based on the target query
						Relationship tgtRel = targetQuery.get(pEx);

						// A stored Target Available state is accepted as matching a hardware
						// SUSPENDED state, so no failover check is made.
						if ("Target Available".equals(pEx.getState())) {
							trace(this, METHOD, "Our DB says the pair is Target Available and the hardware says Suspended. Will treat these as the same state.");
						} else if (tgtRel!=null && tgtRel.isPairState("Defined")!=true 
								&& !iszOSHyperSwap() &&
								!getStateMgr().hasHyperswapConfigBeenLoaded(pEx.getSequenceName())) { 
							trace(this, METHOD, pEx.getSourceID() + " pair states suspended detected failover");
							pEx.setNewIsShadowing(false);
							pEx.setNewState("Target Available");
							pEx.setNewPendingState("");
							pEx.setNewPendingReasonCode(0);
							pEx.setNewIsNew(false);
							if("Suspended".equals(pEx.getState())){
								pEx.setNewMsgID("IWNR2746E", cmdTime);
							}else{
								pEx.setNewMsgID("IWNR2745E", cmdTime);
								pEx.setNewIsConsistent(false);
							}

						} else if (tgtRel!=null && tgtRel.isPairState("Defined") != true 
								&& getStateMgr().hasHyperswapConfigBeenLoaded(pEx.getSequenceName())){
							trace(this, METHOD, pEx.getSourceID() + " pair states suspended isSuspended consistent.");
							pEx.setNewState("Suspended");
							pEx.setNewPendingState("");
							pEx.setNewIsConsistent(true);
							pEx.setNewIsShadowing(false);
							pEx.setNewMsgID("IWNR2052E", cmdTime);
							pEx.setNewSusReasonCode(String.valueOf(relationship.getStateChangeReasonCode()));
					    }	

						else {
							if(!pEx.getState().equals("Suspended")){
								if(reverseQuery == null){
									trace(this, METHOD, "Need to query the target relationships. (2)");

									// We now get a hashtable where the key is the pair object and the value is a relationship object
							    	reverseQuery = hwQueryPairs(false, direction, updatedPairs);
									if(didPairChangeDuringQuery(pairs, direction))
										throw new PairChangedDuringHWQueryException();
								}

								boolean isExpected = "SUSPENDED".equals(pEx.getPendingState());
								boolean isDueToFreeze = (relationship.getStateChangeReasonCode() == 10);
								// The flags are copied only for the trace below; the condition
								// reads the fields directly.
								boolean wasHeartbeatOn = isHeartbeatOnForDriver;
								boolean isRestart = isShutdownMode;
								boolean isTargetDUP = false;
								// A missing reverse relationship makes rr null. The resulting
								// exception is logged, and isTargetDUP stays false, which forces
								// the inconsistent branch.
								try {
									Relationship rr = reverseQuery.get(pEx);
									isTargetDUP = "DUPLEX".equals(rr.getPairState());
								} catch (Exception e) {
									Log.exception(this, "exception", e);
								}
								boolean iszOSHyperSwap = iszOSHyperSwap();

								trace(this, METHOD, pEx.getSourceID()+" : isExpected = "+isExpected+" isDueToFreeze = "
									+isDueToFreeze+" wasHeartbeatOn = "+wasHeartbeatOn+" isRestart = "
									+isRestart+" isTargetDUP = "+isTargetDUP+" iszOSHyperSwap = "+iszOSHyperSwap);
								// A pair is marked consistent only for reason code 10
								// (isDueToFreeze) with a DUPLEX reverse relationship. One of these
								// must also hold: the suspend was pending, or the driver has
								// heartbeat on and is not in shutdown mode, or z/OS HyperSwap is
								// active and it is not shutdown mode. Any other case is
								// inconsistent and clears the timestamp.
								if((isExpected && isDueToFreeze && isTargetDUP) || (!isRestart && isHeartbeatOnForDriver && isDueToFreeze && isTargetDUP)){
									pEx.setNewIsConsistent(true);
									pEx.setNewState("Suspended");
									pEx.setNewPendingState("");
									pEx.setNewIsShadowing(false);
								}else if(!isRestart && isDueToFreeze && isTargetDUP && iszOSHyperSwap){
									pEx.setNewIsConsistent(true);
									pEx.setNewState("Suspended");
									pEx.setNewPendingState("");
									pEx.setNewIsShadowing(false);
								}else
								{
									pEx.setNewIsConsistent(false);
									pEx.setNewState("Suspended");
									pEx.setNewPendingState("");
									pEx.setNewIsShadowing(false);
									pEx.setNewTimestamp("");
								}
								// A single flag is kept for the whole call, so many unexpected
								// consistent suspends still yield one event.
								if(!isExpected && pEx.getNewIsConsistent())
									returnSuspendEvent = true;

							}else{
								trace(this, METHOD, pEx.getSourceID() + " Our DB says Suspended and the hardware says SUS. Not going to change anything.");
							}
						}
					} else if (hwPairState.equals("Defined")) {
						// a pair that is Target Available or pending Tgt_Defined keeps its state;
						// otherwise update the state to defined and set isNew

						if (pEx.getState().equals("Target Available") || pEx.getNewPendingState().equals("Tgt_Defined")) {
							trace(this, METHOD, pEx.getSourceID() + ":" + pEx.getTargetID() + " our db has the pair as target available or tgt-defined but hardware says defined");
						} else {
							pEx.setNewState("Defined");
							pEx.setNewIsConsistent(false);
							pEx.setNewIsShadowing(false);
							pEx.setNewPendingState("");
							pEx.setNewTimestamp("");
							pEx.setNewIsNew(true);
							pEx.setNewIsInHWConsistencyGroup(false);
							pEx.setNewMsgID("IWNR2072E", cmdTime);
						}
					} else if (hwPairState.equals("DUPLEX") || hwPairState.equals("SYNCHRONIZING")) {
						// still synchronizing towards a pending duplex: mark as preparing
						if (hwPairState.equals("SYNCHRONIZING") && pEx.getPendingState().equals("DUPLEX")) {
                            pEx.setNewState("Preparing");
                            pEx.setNewIsConsistent(false);
                            pEx.setNewIsShadowing(true);
                        }
						
						// Re-queries the target on every DUPLEX pair while IOS is disconnected and
						// hyperswap is managed. A pair is changed only if its reverse relationship
						// is SUSPENDED and the hyperswap config is loaded. The later DUPLEX
						// branches are skipped either way.
						if(hwPairState.equals("DUPLEX") && isIOSDisconnectedAndHyperswapManaged()){
							trace(this, METHOD, "pair is prepared on the hw but IOS disconnected and HS managed, check if a partial swap occurred. ");
							listOfTgtRequeryPairs=hwQueryPairs(true, !direction, updatedPairs);
							Relationship revRel = listOfTgtRequeryPairs.get(pEx);

							// not every pair has a reverse relationship
							if (null != revRel && "SUSPENDED".equals(revRel.getPairState()) == true &&
									getStateMgr().hasHyperswapConfigBeenLoaded(pEx.getSequenceName()) ) {
								trace(this, METHOD, "Reverse query shows that the relationship is suspended. Updating pair properties.");
								pEx.setNewIsConsistent(true);
								pEx.setNewState("Suspended");
								pEx.setNewPendingState("");
								pEx.setNewIsShadowing(false);
							}
						}
						else if (hwPairState.equals("DUPLEX") && pEx.getPendingState().equals("DUPLEX")) {
							// the pending duplex has been reached: the pair is now prepared
							
							pEx.setNewState("Prepared");
							pEx.setNewPendingState("");
							pEx.setNewIsConsistent(true);
							pEx.setNewIsShadowing(true);
							pEx.setNewIsNew(false);
							
						} else if (hwPairState.equals("DUPLEX") && 
								pEx.getState().equals("Prepared")) {

							// we are already in prepared state.  don't change the current pending state.

						} else if (hwPairState.equals("DUPLEX") && 
								!"Prepared".equals(pEx.getPendingState()) && 
								!"Target Available".equals(pEx.getState())) {

							pEx.setNewState("Prepared");
							pEx.setNewIsConsistent(true);
							pEx.setNewIsShadowing(true);
							pEx.setNewIsNew(false);							
						}else if (hwPairState.equals("SYNCHRONIZING") && pEx.getState().equals("Suspended")){
							trace(this, METHOD, "pair is preparing on the hw but our db thinks it should be suspended");
                            pEx.setNewState("Preparing");
                            pEx.setNewPendingState("DUPLEX");
                            pEx.setNewIsConsistent(false);
                            pEx.setNewIsShadowing(true);
                            if(pEx.getLastResult() != null && !"IWNR5429E".equals(pEx.getLastResult().getMsgKey())){
                                pEx.setNewMsgID("IWNR2071I",cmdTime);
                            }
                      	}else if (hwPairState.equals("DUPLEX") && pEx.getState().equals("Suspended")){
                            // A DUPLEX report is ignored while the whole session is Suspended, so
                            // a single pair cannot leave the suspended session on its own.
                            if(getStateMgr().getState().equals("Suspended")){
                                trace(this, METHOD, "received duplex event but the DB says we are suspended.  Ignoring duplex event");
                            }else{
								trace(this, METHOD, "pair is prepared on the hw but our db thinks it should be suspended");
								pEx.setNewState("Prepared");
								pEx.setNewPendingState("");
								pEx.setNewIsConsistent(true);
								pEx.setNewIsShadowing(true);
								pEx.setNewIsNew(false);
								if(pEx.getLastResult() != null && !"IWNR5429E".equals(pEx.getLastResult().getMsgKey())){
									pEx.setNewMsgID("IWNR2071I",cmdTime);
								}
                            }
                        }
                    }
				}
			} else { // if in hyper-swap and query on target
 				// During a hyperswap, normal state mapping is skipped. A SUSPENDED pair queried in
 				// the swap direction becomes Target Available, and every other pair is queued for
 				// termination.
 				if(direction == hs_hwdir) { 
					//if we are running a query on the pairs where the direction of the query is the same as the direction of the reverse pair.
					if (hwPairState.equals("SUSPENDED")) {
						pEx.setNewState("Target Available");
						pEx.setNewDirection(direction);
						pEx.setNewIsConsistent(true);
						pEx.setNewIsShadowing(false);
						pEx.setNewIsNew(true);
							pEx.setNewMsgID("IWNR5404I", cmdTime);
					} else { // not suspended -> drain.
						// Keyed by source ID, so a later pair with the same source replaces an
						// earlier one.
						termPairs.put(pEx.getSourceID(), pEx);
					}
				} else	{//not same direction
					termPairs.put(pEx.getSourceID(),pEx);
				}
			}
		}

		// terminate the collected pairs; those reported as terminated become Target Available
		if (termPairs.size() > 0) {
			try {
				Collection<PairExtended> listOfTermPairs = termPairs.values();
				CmdFlags flags = ContinuousCmdOption.getCmdFlagsWithNoOptions();
				CmdResult[] cr = terminate(listOfTermPairs, flags, "IWNR2028E", timestamp);;
				for (int i=0; i<cr.length; i++) {
					if (cr[i] == null) {
						Log.error(this,METHOD+"()", "command result is null");
					} else if (cr[i].getMsgKey() == null || cr[i].getInserts() == null) {
						Log.error(this,METHOD+"()", "message key or inserts is null");
					} else {
						if (cr[i].getMsgKey().equals("IWNR2028E")) {
							// look up the pair by insert 2, falling back to insert 1
							PairExtended pair = termPairs.get(cr[i].getInserts()[2]);
							if (pair == null) {
                                pair = termPairs.get(cr[i].getInserts()[1]);
                                if (pair == null) {
                                    Log.error(this,METHOD+"()", "the pair is null, inserts = ",cr[i].getInserts());
                                    continue;
                                }
                            }
							pair.setNewState("Target Available");
							pair.setNewIsConsistent(false);
							pair.setNewIsShadowing(false);
							
							pair.setNewDirection(direction);
						}
					}
				}//end for 
			} catch (ControlException ce) {
				Log.exception(this,METHOD,ce);
			}
		}
		
		// This must run after the terminate loop so the Target Available changes from terminate
		// results are saved in the same update.
		updatePairsInDB(updatedPairs);
		// The event is returned for the caller to handle, unlike postUnexpectedSuspendEvent, which
		// hands it to the session state manager directly.
		if(returnSuspendEvent){
			StateChangeEvent sce = new StateChangeEvent("UNEXPECTED Suspend");
			sce.setSequenceName(getSequenceName());
			return sce;
		}
		return null;
	}

	/**
	 * Returns true when the state manager is running actions, or when any pair differs from what
	 * the query assumed. For a PairExtended, its repository copy is compared by state. The
	 * direction check then uses the repository copy, or the pair itself when it is not a
	 * PairExtended. If the repository has no copy of a PairExtended, that pair is skipped.
	 */
	protected boolean didPairChangeDuringQuery(Collection<? extends PairLocal> pairs, boolean originalDirection){
		if(getStateMgr().isRunningActions())
			return true;
		for (PairLocal pl: pairs) {
			PairLocal pair = pl;
			if (pl instanceof PairExtended) {
				pair = Repository.pair.findPair(pl.getSourceID(), pl.getTargetID(), sessionName);
				if (pair != null && !pl.getState().equals(pair.getState()))
					return true;
			}
			if (pair != null && pair.getDirection() != (originalDirection))
				return true;
		}
		return false;
	}
	
	/**
	 * Posts the same "UNEXPECTED Suspend" event straight to this session's state manager.
	 */
	private void postUnexpectedSuspendEvent()
	{
		entry(this,"postUnexpectedSuspendEvent");
		String eventName ="UNEXPECTED Suspend";
		StateChangeEvent event = new StateChangeEvent(eventName);
		event.setSequenceName(getSequenceName());
		SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
		StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
		stateMgr.processEvent(event);
		exit(this,"postUnexpectedSuspendEvent");
	}

	@Override
	public CmdResult[] createPair(final PairLocal pair, final CmdFlags flags, final String timestamp) throws ControlException {
		if(pair == null) {
			throw new IllegalArgumentException("pair cannot be null.");
		}
		// Wraps the single pair in a list and returns its entry from the map. The result is null
		// if createPairs returns no entry for this pair.
		final Map<PairLocal, CmdResult[]> results = createPairs(Arrays.asList(new PairLocal[]{pair}), flags, timestamp, null);
		return results.get(pair);
	}
}
