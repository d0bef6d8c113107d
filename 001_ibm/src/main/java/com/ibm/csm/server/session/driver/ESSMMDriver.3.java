package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.events.NoUpdateNeededEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class ESSMMDriver extends ESSBaseDriver implements MMInterface {

	/**
	 * Signals that a pair's direction changed while the hardware was being queried. The state
	 * checks catch it and retry the whole pass, at most three passes in all.
	 */
	protected static class PairChangedDuringHWQueryException extends Exception {
		private static final long serialVersionUID = 1L;
	}


	public StateChangeEvent changeConsistencyGroupState(ConsistencyGroupEvent event) {
		// Consistency group events never change state through this driver.
		return new NoUpdateNeededEvent();
	}

	public CmdResult[] setOptions() {
		return null;
	}

	public SequenceSpecifics getSequenceSpecifics() throws ControlException {
		return null;
	}


	public void stateCheck()  {
		final String METHOD = "stateCheck";
		entry(this, METHOD, sessionName + " " + driverName + " sequence is " + sequenceName);
		boolean retry = true;
		// The state check is tried up to three times if the pair direction changes during the query.
		for (int retryCount = 0; retryCount < 3 && retry; retryCount++) {
			// Only a PairChangedDuringHWQueryException sets retry back to true, so every other
			// outcome ends the loop after this pass.
			retry = false; // set the default not to retry
			try {
				Collection<PairLocal> pairs = null;
				StateChangeEvent abPairsEvent = null;
				StateChangeEvent baPairsEvent = null;

				// Retrieve the StateMgr object.
				StateMgr statemgr = getStateMgr(); 

				if (statemgr == null) {
					// The StateMgr is not yet created, so there is nothing to do for this request.
					trace(this, METHOD, "statemgr not found...not yet initialized?");
					// The break leaves the retry loop but still runs the shutdown-mode reset and
					// exit trace below.
					break;
				} 

				// check to see if this session is inactive - if it is, no need to do a state check!
				if (statemgr.getStatus() == -1) {
					trace(this, METHOD, "This session is inactive, not going to perform hardware state check.");
					exit(this, METHOD, driverName);
					// This return skips the setIsShutdownMode(false) call after the loop, while
					// the break paths still reach it.
					return;
				}

				// Is this a participating sequence? Only process if it is!
				ArrayList<String> partSeqs = statemgr.getSessionInfo().getParticipatingSequences();
				if (!partSeqs.contains(sequenceName)) {
					trace(this, "statecheck", "this is NOT a particpating sequence...do not perform statecheck");
					break;
				} else {
					trace(this, "statecheck", "this is a particpating sequence...perform statecheck");                	
				}

				// The timestamp is taken once, before the pairs are read, so both direction checks
				// share the same command time.
				Date cmdTime = new Date();
				pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
				if ( (pairs == null) || (pairs.isEmpty()) ) {
					exit(this, METHOD, driverName);
					return;
				}
				
				// Both lists are sized to the full pair count, which is an upper bound since each
				// pair lands in at most one list.
				ArrayList<PairLocal> abPairs = new ArrayList<PairLocal>(pairs.size());
				ArrayList<PairLocal> baPairs = new ArrayList<PairLocal>(pairs.size());
				for (PairLocal p : pairs) {
					
					// Rules for whether a Defined pair should be processed:
					// 1) If pair state is Defined, and its pending state is *not*
					//     blank - process it.
					// 2) If pair state is Defined, and its pending state is blank - don't process it.
					// 3) If pair state is not Defined, then process it.
					if (p.getState().equals("Defined") 
							&& (p.getPendingState() == null || "".equals(p.getPendingState()))) {
						trace(this, METHOD, p.getSourceID() + " is Defined with no pending state. Not checking the hardware for this pair.");
						continue;
					}				
					
					boolean pairDirection = p.getDirection();
					// A true direction puts the pair in abPairs and false in baPairs. Each
					// non-empty list gets one hardware check.
					if (pairDirection) {
						abPairs.add(p);
					} else {
						baPairs.add(p);
					}
				}
										
				if (!abPairs.isEmpty()) abPairsEvent = stateCheckByDirection(true, abPairs, cmdTime);
				if (!baPairs.isEmpty()) baPairsEvent = stateCheckByDirection(false, baPairs, cmdTime);
				
				// A single unexpected-suspend event is posted even when both directions report a
				// change.
				if (abPairsEvent != null || baPairsEvent != null) postUnexpectedSuspendEvent();
				
				// Heartbeat and consistency group name failures are only logged here. They never
				// reach the outer catch and never cause a retry.
				try {
					/*
					 * Start/stop the heartbeat function depending on whether any of the pairs are shadowing.
					 */
					boolean areAnyShadowing = false;
					// This scans all pairs, including Defined pairs skipped above, so any of them
					// shadowing keeps the heartbeat running.
					for (PairLocal p : pairs) {
						if (p.getIsShadowing()){
							areAnyShadowing = true;
							break;
						}
					}
	 
					/*
					 * If the pairs are not shadowing stop the heartbeat. Otherwise start
					 * the heartbeat function if necessary.
					 */
					if (!areAnyShadowing) {
						try {
							hwStopHeartbeat(SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName));
						} catch (Exception e) { Log.exception(this, "exception", e); }
					} else {
						// start heartbeat if necessary
						if (isHeartbeatPropOn() && isHeartbeatNecessary()) {
							try {
								trace(this, "statecheck", "Going to start the heartbeat function.");
								boolean seqDir = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
								hwStartHeartbeat(seqDir);
							} catch (CSMDBException e) { Log.exception(this, "exception", e); }
						} 
						
						// tell SM if we've configured an HW CG name on the array.
						String cgName = this.getHWCGName();
						// A null or empty name is not registered with the session manager.
						if (null != cgName && ! cgName.equals("")) {
							registerCGNameWithSessionMgr(cgName);
						}
					}
				} catch (Exception e) {
					Log.exception(this, "exception disabling heartbeat", e);
				}
			} catch (PairChangedDuringHWQueryException e) {
				// With the limit of three passes, only the first two direction changes (retryCount
				// 0 and 1) cause a retry. The third is logged and the loop ends.
				if (retryCount < 2) {
				  	Log.info(this, "stateCheck", "Pair Direction changed during query - retrying statecheck.");
					retry = true;		// retry the state check processing..
				} else {
					Log.info(this, "stateCheck", "Pair Direction changed during query - no more retries.");
				}
			} catch (Exception e) {
				Log.exception(this, "stateCheck", e);
			}
		}
		// turn off shutdown mode flag
		setIsShutdownMode(false);
		exit(this, METHOD, driverName);
		return;
	}

	/*
	 * Determines if the IOS connection is not present and the sequence
	 * is manageable by HyperSwap.
	 */
	public boolean isIOSDisconnectedAndHyperswapManaged() {
		final String METHOD = "isIOSDisconnectedAndHyperswapManaged";
		Log.debug(this, METHOD, "IOSConnected " + getStateMgr().getSequenceInfo(getSequenceName()).isIOSConnected()+
				" Is manageable " + CSM.getZoshm().isManageableByHyperswap(sessionName, sequenceName));
		// Both conditions must hold: the IOS connection is down and the sequence is manageable by
		// HyperSwap. The same lookups are also run once for the debug line above.
		if ( ! getStateMgr().getSequenceInfo(getSequenceName()).isIOSConnected() &&   // if IOS is disconnected
				CSM.getZoshm().isManageableByHyperswap(sessionName, sequenceName)) {  // AND if sequence is managed
			return true;
		}
		return false;
	}

	public void hyperswapStateCheck() {
		final String METHOD = "hyperswapStateCheck";
		entry(this, METHOD, sessionName + " " + driverName);
		boolean retry = true;
		// The state check is tried up to three times if the pair direction changes during the query.
		for (int retryCount = 0; retryCount < 3 && retry; retryCount++) {
			retry = false; // set the default not to retry
			try {
				// Retrieve the StateMgr object.
				SessionMgr sessionMgr = getSessionMgr();
				if (sessionMgr == null) {
					// Then the SessionMgr is being shutdown.. end this thread
					exit(this, METHOD, "Shutting down " + driverName);
					// This return also skips the setIsShutdownMode(false) after the loop.
					return;
				}
				StateMgr statemgr = sessionMgr.getSessionStateMgr(sessionName);
				
				if (statemgr == null) {
					trace(this, METHOD, "statemgr not found...not yet initialized?");

					// this is not similar to a connect failure.
					break;
				} else if (statemgr.getStatus() == -1) { 
					trace(this, METHOD, "This session is inactive, not going to perform hardware state check.");
					exit(this, METHOD, driverName);
					return;
				}

				Date cmdTime = new Date();
				Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
				if (pairs == null || pairs.size() == 0) {
					exit(this, METHOD, driverName);
					return;
				}
				
				boolean hwdir = ZOSHyperswapManager.getInstance().getHyperswapDirection(sessionName, sequenceName);
				boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
				trace(this, METHOD, "sequenceDirection:"+ sequenceDirection);
				boolean hyperswapDone = false;
				// A hyperswap counts as done when the hyperswap direction no longer matches the
				// sequence direction stored in the database.
				if (hwdir != sequenceDirection) {
					hyperswapDone = true;
				} 
	
				ArrayList<PairLocal> hsibDirPairs = new ArrayList<PairLocal>(pairs.size());
				ArrayList<PairLocal> nonhsibDirpairs = new ArrayList<PairLocal>(pairs.size());
				for (PairLocal p : pairs) {
	
					// Rules for whether a Defined pair should be processed:
					// 1) If pair state is Defined, and its pending state is *not*
					//     blank - process it.
					// 2) If pair state is Defined, and its pending state is blank - don't process it.
					// 3) If pair state is not Defined, then process it.
					if (p.getState().equals("Defined") 
							&& (p.getPendingState() == null || "".equals(p.getPendingState()))) {
						trace(this, METHOD, p.getSourceID() + " is Defined with no pending state. Not checking the hardware for this pair.");
						continue;
					}				
					
					boolean pairisInHWCG = p.getIsInHWConsistencyGroup();
					boolean pairDirection = p.getDirection();
					// Pairs in the hyperswap direction, or in the hardware consistency group,
					// are checked in the hyperswap direction; the rest in the reverse direction.
					if (pairDirection == hwdir) {
						hsibDirPairs.add(p);
					}  else if (pairisInHWCG) {
						hsibDirPairs.add(p);
					} else {
						nonhsibDirpairs.add(p);
					} 
				}
	
				StateChangeEvent hsibChangeEvent = null;
				StateChangeEvent nonHsibChangeEvent = null;
				if (!hsibDirPairs.isEmpty()) {
					// Both lists get the same hyperswap direction and hyperswapDone flag. Only the
					// direction the pairs are queried in differs.
					hsibChangeEvent = stateCheckByDirection(hwdir, hsibDirPairs, cmdTime, hwdir, hyperswapDone);
				}
				if (!nonhsibDirpairs.isEmpty()) {
					nonHsibChangeEvent = stateCheckByDirection(!hwdir, nonhsibDirpairs, cmdTime, hwdir, hyperswapDone);
				} 
				
				if (hsibChangeEvent != null || nonHsibChangeEvent != null) {
					postUnexpectedSuspendEvent();
				}
			} catch (PairChangedDuringHWQueryException e) {
				if (retryCount < 2) {
				  	Log.info(this, "stateCheck", "Pair Direction changed during query - retrying statecheck.");
					retry = true;		// retry the state check processing..
				} else {
					Log.info(this, "stateCheck", "Pair Direction changed during query - no more retries.");
				}
			} catch (Exception e) {
				Log.exception(this, METHOD, e);
			}
		}
		// turn off shutdown mode flag
		setIsShutdownMode(false);
		exit(this, METHOD, driverName);
		return;
	}

	private StateChangeEvent stateCheckByDirection(boolean direction, Collection<PairLocal> pairs, Date cmdTime) throws PairChangedDuringHWQueryException {
		// The short form uses the query direction as the hyperswap direction and reports no
		// hyperswap done.
		return stateCheckByDirection(direction, pairs, cmdTime, direction, false);
	}
	

}
