package com.ibm.csm.server.session;
import com.ibm.csm.common.policy.status.HyperswapMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSMComponent;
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
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ZOSHyperswapManager
  implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager {

	// Returns a boolean that indicates whether any sequences are purging
	private boolean areAnySequencesAlreadyPurging(ArrayList<SequenceInfo> seqs) {
		final String METHOD = "areAnySequencesAlreadyPurging";
		Log.entry(this, METHOD);
		boolean areAnyPurging = false;
		// Stops at the first purging session. An empty list gives false.
		for (SequenceInfo seq : seqs) {
			StateMgr sm = getSessionMgr().getSessionStateMgr(seq.getSessionName());
			if (sm.isPurgingConfig()) {
				Log.trace(this, METHOD,
						"session " + seq.getSessionName() + " is purging");
				areAnyPurging = true;
				break;
			}
		}
		Log.exit(this, METHOD, areAnyPurging);
		return areAnyPurging;
	}

	// Returns whether any of the given sequences are already loaded
	private boolean areAnySequencesAlreadyLoaded(ArrayList<SequenceInfo> seqs) {
		final String METHOD = "areAllSeqsReadyToLoad";
		Log.entry(this, METHOD);
		boolean anyAlreadyLoaded = false;
		ArrayList<SequenceInfo> loadedSeqs = findAllLoadedSequences(seqs);
		if (!loadedSeqs.isEmpty()) {
			anyAlreadyLoaded = true;
		}
		Log.exit(this, "areAllSeqsReadyToLoad", anyAlreadyLoaded);
		return anyAlreadyLoaded;
	}

	// Returns a boolean the indicates whether a sequence has a related cg name in a purging state
	private boolean areAnyPairsWithSameCGNamePurging(String sessionName, String sequenceName) {
		final String METHOD = "areAnyPairsWithSameCGNamePurging";
		Log.entry(this, METHOD, "sessionName: " + sessionName + " sequenceName: "
				+ sequenceName);

		// Exceptions are logged and treated as no purge. A null or empty session name gives false.
		try {
			if (sessionName != null && !sessionName.equals("")) {
				StateMgr sm = getSessionMgr().getSessionStateMgr(sessionName);
				SequenceInfo sq = sm.getSequenceInfo(sequenceName);

				if (sm.isPurgingConfig()) {
					Log.trace(this, METHOD, "found sequence " + sq.getSequenceName() + " and session "
							+ sessionName + " is purgingConfig");
					return true;
				}

				String userDefinedCG = sq.getUserDefinedCGName();
				Log.trace(this, METHOD, "userDefinedCG name on sequence is " + userDefinedCG);

				// A blank cg name means only the given session's purge is checked. Otherwise every
				// session is scanned, the given one included.
				if (userDefinedCG != null && !userDefinedCG.trim().equals("")) {

					// no other session mgrs found or has no sequences then no match
					for (StateMgr statemgr : getSessionMgr().getSessionStateMgrs()) {
						for (SequenceInfo seq : statemgr.getSequences()) {

							// found another sequence with the same user defined cg name
							if (userDefinedCG.equals(seq.getUserDefinedCGName())) {

								if (statemgr.isPurgingConfig()) {
									Log.trace(this, METHOD, "found sequence " + seq.getSequenceName()
											+ " and session "
											+ seq.getSessionName() + " is purgingConfig");
									return true;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
		}

		Log.exit(this, METHOD, false);
		return false;
	}

	// Returns a list of sequences to load as part of a loadOnStart
	public ArrayList<SequenceInfo> findSequencesToLoad(String sessionName,
			String sequenceName) {
		final String METHOD = "findSequencesToLoad";
		Log.entry(this, METHOD, "sessionName: " + sessionName + " sequenceName: " + sequenceName);

		// The given sequence plus every other sequence sharing its user defined cg name
		ArrayList<SequenceInfo> seqsToLoad = new ArrayList<SequenceInfo>();

		boolean userDefinedCGNameFound = false;

		// Any exception is logged and the list built so far is returned. A null or empty session
		// name gives an empty list.
		try {
			if (sessionName != null && !sessionName.equals("")) {

				StateMgr sm = getSessionMgr().getSessionStateMgr(sessionName);
				SequenceInfo sq = sm.getSequenceInfo(sequenceName);

				// A purging or all-Defined sequence is left out, yet sequences sharing its cg name
				// are still added below.
				if (!sm.isPurgingConfig()) {

					// a sequence whose pairs are all in the Defined state is not loaded here
					if (sq.getPairStateCount().length == 1
							&& "Defined".equals(sq.getPairStateCount()[0].getStateName())) {
						Log.trace(this, METHOD, "sequence " + sq.getSequenceName()
								+ " in session " + sessionName
								+ " is in a Defined state so do NOT add to the list of sequences");
					} else {
						Log.trace(this, METHOD, "sequence " + sq.getSequenceName()
								+ " in session " + sessionName + " is added to the list of sequences to load");
						seqsToLoad.add(sq);
					}
				} else {
					Log.trace(this, METHOD, "sequence " + sq.getSequenceName()
							+ " in session " + sessionName + " is purging so will not return it in the list of sequences to load");
				}

				String userDefinedCG = sq.getUserDefinedCGName();

				if (userDefinedCG != null && !userDefinedCG.trim().equals("")) {
					userDefinedCGNameFound = true;
					Log.info(this, METHOD, "session " + sessionName + " and role pair "
							+ sequenceName + " has a user defined cg name of " + userDefinedCG
							+ " search for other sessions with that name");

					ArrayList<SequenceInfo> matchingSeqs = getSessionMgr().findAllSequenceWithSameUserDefinedCGName(sessionName,
							sequenceName, true);
					seqsToLoad.addAll(matchingSeqs);
				}
			}
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
		}

		// Logs whether a cg name was found, not the list returned.
		Log.exit(this, METHOD, userDefinedCGNameFound);

		return seqsToLoad;
	}

	// Given a sessionName and a sequenceName, this method removes any
	// load status message strings related to it, from itself and all the sessions to be loaded
	private void removeLoadFailedStatusMessageFromAllSessions(String sessionName,
			String seqName) {
		ArrayList<SequenceInfo> seqs = new ArrayList<SequenceInfo>();
		SequenceInfo seqInfo = getSessionMgr().getSessionStateMgr(sessionName).getSequenceInfo(seqName);
		// An unknown sequence removes nothing.
		if(seqInfo != null) {
			seqs.add(seqInfo);
			removeLoadFailedStatusMessageFromAllSessions(seqs);
		}
	}

	// Given a list of sequences, this method removes any
	// load failed status message strings related to them from all the sessions to be loaded
	private void removeLoadFailedStatusMessageFromAllSessions(ArrayList<SequenceInfo> seqs) {
		// Both the load warning and the load error are removed for each sequence, from that
		// sequence's own session.
		for (SequenceInfo seq : seqs) {
			StateMgr sm = getSessionMgr().getSessionStateMgr(seq.getSessionName());
			HyperswapMessage hsmsg = new HyperswapMessage(seq.getSequenceName(), "IWNR5448W");
			sm.removeStatusMessage(hsmsg);
			hsmsg = new HyperswapMessage(seq.getSequenceName(), "IWNR5449E");
			sm.removeStatusMessage(hsmsg);
		}
	}

	// Issue a loadOnStart on the session
	public CmdResult loadOnStart(String sessionName, boolean callerHasLock,
			String sequenceName)  {
		final String METHOD = "loadOnStart";
		Log.keyEntry(this, METHOD, "*****HYPERSWAP***** performing load for session " + sessionName
				+ " and sequence " + sequenceName, sessionName + "****************************");


		ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);

		ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(context.getZOSID());

		if (hyperswapHandler == null) {
			Log.error(this, METHOD, "Hyperswap Handler is null");
			Log.exit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName
					+ " failed");
			return new CmdResult("IWNH1512E", new String[] { "loadOnStart" });
		}

		// Monitor is not connected so return to client that we could not send the message
		IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(hyperswapHandler.getZOSID());
		if (!monitor.isConnected()) {
			Log.error(this, METHOD, "Monitor is not connected");
			Log.exit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName
					+ " failed");
			return new CmdResult("IWNH1512E", new String[] { "loadOnStart" });
		}

		// Starts from the context's retry flag. A purge on this session, or on one sharing the cg
		// name, forces it further down.
		boolean forceLoad = context.isRetryLoad();

		// the given sequence together with the sequences sharing its user defined cg name
		ArrayList<SequenceInfo> seqsToLoad = findSequencesToLoad(sessionName,
				sequenceName);
		if(!areAllSeqsSameLoadType(seqsToLoad)) { // check if all sequences are of the same type of sequences (HS or non-HS) 
			// Returning to the caller, a status message with load_failed
			String loadType = getLoadType(getHardenedFreezeOption(sessionName, sequenceName));
			HyperswapMessage hsmsg = new HyperswapMessage(sequenceName,
					"IWNR5449E",
					new String[] { sequenceName, sessionName, loadType},
					sessionName);
			// Unlike the not-ready warning, this error is always stored on the session.
			getSessionMgr().getSessionStateMgr(sessionName).addStatusMessage(hsmsg);
			Log.keyExit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName
					+ " failed");
			return hsmsg;
		}
		
		if(!areAllSeqsReadyToLoad(seqsToLoad)) { // check if any of the sequences have the possibility of being loaded already
			// Returning to the caller, a status message with load_failed
			String loadType = getLoadType(getHardenedFreezeOption(sessionName, sequenceName));
			HyperswapMessage hsmsg = new HyperswapMessage(sequenceName,
					"IWNR5448W",
					new String[] { sequenceName, sessionName, loadType},
					sessionName);
			
			// With a single sequence the warning is only returned. With related sequences it is
			// also kept as a status message on the session.
			if(seqsToLoad.size() > 1) { // more than a single session exists
				getSessionMgr().getSessionStateMgr(sessionName).addStatusMessage(hsmsg);
			}
			Log.keyExit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName
					+ " failed");
			return hsmsg;
		}

		// force the load when this or a related session is purging its config
		if (areAnyPairsWithSameCGNamePurging(sessionName, sequenceName)) {
			forceLoad = true;
		}

		// Without force, a load is only considered when every pair is in the hw cg group: the HSIB
		// is pinged and the load is skipped if it already reports loaded. Without force and with
		// any pair outside the group, the load is skipped outright.
		if (!forceLoad && areAllPairsInHWCGGroup(sessionName, seqsToLoad)) {
			Log.info(this, METHOD,
					"all pairs are in the hw cg group...check for a config before continuing");

			HSIBCommandResult res = hyperswapHandler.pingHSIB(sessionName,
					hyperswapHandler.getDefaultTimeout(), sequenceName);
			if (res.getResults() != null && isLoaded(res.getResults())) {

				Log.keyExit(this, METHOD,
						"*****HYPERSWAP***** Skipping load - already loaded");
				return new HSIBCmdResult("IWNH1000I", new String[] {});
			}
		} else if (!forceLoad) {
			Log.keyExit(this, METHOD,
					"*****HYPERSWAP***** Skipping load - force not set");
			return new HSIBCmdResult("IWNH1000I", new String[] {});
		}

		// The retry flag is consumed before the send, so it stays cleared whatever the send
		// returns.
		context.setRetryLoad(false);

		int ret = sendSessionConfigurationSync(sessionName,
				sequenceName, hyperswapHandler.getDefaultTimeout(), false,
				callerHasLock, seqsToLoad);
		// Return codes 0 and 4 both count as a completed load. Any other code is reported in
		// IWNR5425E with a reason of 0.
		if (ret == 0 || ret == 4) {

			Log.keyExit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName
					+ " completed");
			return new HSIBCmdResult("IWNH1000I", new String[] {});
		}


		Log.keyExit(this, METHOD, "*****HYPERSWAP***** load for session " + sessionName
				+ " failed");
		return new HSIBCmdResult("IWNR5425E", new String[] { sessionName,
				Integer.toString(ret), "0" });
	}

	// True when none of the sequences has pairs outside the hw cg group
	private boolean areAllPairsInHWCGGroup(String sessionName, ArrayList<SequenceInfo> sequences) {
		// An empty list counts as all in the group. Any pair found with inCG false puts its
		// sequence outside the group.
		boolean allPairsInHWCGGroup = true;
		for (SequenceInfo sq : sequences) {
			Collection<PairLocal> pairs = Repository.pair
					.findPairsBySequenceByInCG(sessionName, sq.getSequenceName(), false);
			if (pairs.size() > 0) {
				allPairsInHWCGGroup = false;
			}
		}
		return allPairsInHWCGGroup;
	}

	private boolean areAnyPairsInHWCGGroup(String sessionName, String sequenceName) {
		Collection<PairLocal> pairs = Repository.pair
				.findPairsBySequenceByInCG(sessionName, sequenceName, true);
		if (pairs.size() == 0) {
			return false;
		}

		return true;
	}

	private static final Object asyncLoadHelperLock = new Object();

	private static final Set<AsyncLoadHelper>	runningHelpers			= new HashSet<AsyncLoadHelper>();
	private static final AtomicInteger			asyncLoadHelperId		= new AtomicInteger(0);

	private class AsyncLoadHelper extends Thread {
		private String	sessionName;
		private String	sequenceName;

		private AsyncLoadHelper(String sessionName, String sequenceName) {
			// Each thread gets a numbered name from a counter shared by all instances, e.g.
			// AsyncLoadHelper1, then AsyncLoadHelper2.
			super("AsyncLoadHelper" + asyncLoadHelperId.incrementAndGet());
			this.sessionName = sessionName;
			this.sequenceName = sequenceName;
		}

		public void run() {
			try {
				Log.info(this, "AsyncLoadHelper", "entry");

				// only one asynchronous load runs at a time
				synchronized (asyncLoadHelperLock) {
					// The lock is static, so loads from helpers of every manager instance run one
					// after another, not only those of this one.
					loadOnStart(this.sessionName, false, this.sequenceName);
				}

			} finally {
				// Removal is in finally so a failing load does not block later async loads of the
				// same session and sequence.
				synchronized (runningHelpers) {
					runningHelpers.remove(this);
				}
			}
			Log.info(this, "AsyncLoadHelper", "exit");
		}

		/**
		 * Equality and hash use only the session and sequence names, so the running set holds at
		 * most one helper per pair.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((sequenceName == null) ? 0 : sequenceName.hashCode());
			result = prime * result + ((sessionName == null) ? 0 : sessionName.hashCode());
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof AsyncLoadHelper))
				return false;
			AsyncLoadHelper other = (AsyncLoadHelper) obj;
			if (sequenceName == null) {
				if (other.sequenceName != null)
					return false;
			} else if (!sequenceName.equals(other.sequenceName))
				return false;
			if (sessionName == null) {
				if (other.sessionName != null)
					return false;
			} else if (!sessionName.equals(other.sessionName))
				return false;
			return true;
		}
	}

	public void asyncLoadOnStart(String sessionName, String sequenceName) {
		AsyncLoadHelper helper = new AsyncLoadHelper(sessionName, sequenceName);

		// skip when a helper for the same session and sequence is already running
		synchronized (runningHelpers) {
			// A duplicate helper is dropped without being started. Check, add and start share one
			// lock, so two callers cannot both start a helper for the same pair.
			if (!runningHelpers.contains(helper)) {
				runningHelpers.add(helper);

				helper.start();
			}
		}
	}

	public CmdResult hyperswapCommand(String sessionName, boolean callerHasLock,
			String sequenceName) {

		final String METHOD = "hyperswapCommand";
		Log.entry(this, METHOD, "sessionName: " + sessionName + " sequenceName: " + sequenceName);

		ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);

		if (hyperswapHandler == null) {
			Log.error(this, METHOD, "Hyperswap Handler is null");
			return new CmdResult("IWNH1512E", new String[] { "hyperswap" });
		}

		IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(hyperswapHandler.getZOSID());
		if (!monitor.isConnected()) {
			Log.error(this, METHOD, "Monitor is not connected");
			return new CmdResult("IWNH1512E", new String[] { "hyperswap" });
		}

		HSIBCommandResult result = hyperswapHandler.sendPerformSwapSync(
				sessionName,
				hyperswapHandler.getDefaultTimeout(), callerHasLock, sequenceName);

		// Success needs an outer return code of 0 and an inner return and reason of 0. Inner
		// return 4 with reason 0 also processes the swap but reports a warning.
		if (result.getReturnCode() == 0 && result.getResults() != null
				&& result.getResults().getReturnCode() == 0
				&& result.getResults().getReasonCode() == 0) {
			processSwapEvent(sessionName, callerHasLock, sequenceName, true);

			return new HSIBCmdResult("IWNR5404I",
					new String[] { sessionName });
		} else if (result.getReturnCode() == 0
				&& result.getResults() != null
				&& result.getResults().getReturnCode() == 4
				&& result.getResults().getReasonCode() == 0) {
			processSwapEvent(sessionName, callerHasLock, sequenceName, true);

			return new HSIBCmdResult("IWNR5431W",
					new String[] { sessionName });
		} else {
			// The error uses the inner codes when present, otherwise the outer return code with a
			// reason of 0.
			if (result.getResults() != null) {
				return new HSIBCmdResult(
						"IWNR5405E",
						new String[] {
								sessionName,
								Integer.toString(result.getResults()
										.getReturnCode()),
								Integer.toString(result.getResults()
										.getReasonCode()) });
			} else {
				return new HSIBCmdResult("IWNR5405E", new String[] {
						sessionName, Integer.toString(result.getReturnCode()),
						Integer.toString(0) });
			}
		}
	}

	public void determineHSIBEnablement(ZOSHyperswapResponsePacket hsrp,
			ZOSHyperswapHandler handler) {

		String sessionName = getSessionNameFromShortSessionName(
				hsrp.getSessionShortName(), hsrp.getZOSID());
		String sequenceName = getSequenceNameFromShortSessionName(
				sessionName, hsrp.getSessionShortName(), hsrp.getZOSID());

		// The sequence name is resolved before this check. A null session name stops here.
		if (sessionName == null)
			return;

		determineHSIBEnablement(hsrp, hsrp.isCallerHasLock(), sequenceName, handler);
	}

	public void determineHSIBEnablement(ZOSHyperswapResponsePacket hsrp,
			boolean callerHasLock, String sequenceName, 
			ZOSHyperswapHandler hyperswapHandler) {

		final String METHOD = "determineHSIBEnablement";

		// The session name is resolved again from the packet rather than passed in by the caller.
		String sessionName = getSessionNameFromShortSessionName(hsrp.getSessionShortName(), hsrp.getZOSID());

		// Same form as the key built for each sequence below, e.g. "sessA|seqB". A null session
		// gives "null|seqB" before the check below returns.
		String inputSessSeq = sessionName + "|" + sequenceName;

		Log.entry(this, METHOD, inputSessSeq);

		if (sessionName == null)
			return;

		// if you cannot find a state mgr for the session just return
		StateMgr sm = StateMgr.getStateMgr(sessionName);
		if (sm == null) {
			return;
		}

		if (!isHSLoadType(sessionName, sequenceName)) {
			// If the input session-seq is not in HS load type we dont need to do anything
			Log.exit(this, METHOD);
			return;
		}
		
		Log.trace(this, METHOD, "responseCode: " + hsrp.getResponseCode());

		// These codes end processing before the lock is taken, so no results are recorded and no
		// events are sent.
		if (hsrp.getResponseCode() == 3 || hsrp.getResponseCode() == 4
				|| hsrp.getResponseCode() == 35 || hsrp.getResponseCode() == 23) {
			Log.exit(this, METHOD);
			return;
		}

		RMCmdResult result = null;
		boolean lockheld = false;
		try {
			if (!callerHasLock) {

				Log.trace(this, METHOD, "Obtaining lock");
				
				// wait for the session lock rather than forcing it
				sm.getSessionLock().lockSession();

				// Set only after lockSession returns, so a failure there leaves nothing to unlock.
				// The finally below then unlocks only a lock taken here, including on the early
				// return for a missing hw cg.
				lockheld = true;
			}

			boolean setIsHWCG = setIsHWCG(sessionName, sequenceName);

			// For response 33 on a hw cg sequence with no pairs in the group, the method returns
			// before any event is sent.
			if(setIsHWCG && hsrp.getResponseCode() == 33) {

				if(!areAnyPairsInHWCGGroup(sessionName, sequenceName)) {
					Log.exit(this, METHOD, "no pairs in HW CG");
					return;
				}
			}

			result = processResultPacket(hsrp, sequenceName, hyperswapHandler);

			if (hsrp.getResponseCode() != 23) {
				Log.trace(this, METHOD, "set last results on session " + sessionName);
				setLastResults(sessionName, result, hsrp, sequenceName);
			}
		} catch (Throwable t) {
			// Failures are logged and swallowed. Event dispatch below still runs, but with a null
			// result no event is sent.
			Log.exception(this, METHOD, t);
		} finally {
			if (lockheld)
				sm.getSessionLock().unlockSession();
		}

		SequenceInfo inputSeqInfo = getSessionMgr().getSessionStateMgr(sessionName).getSequenceInfo(sequenceName);

		ArrayList<SequenceInfo> seqsToLoad = findSequencesToLoad(sessionName, sequenceName);
		for(SequenceInfo seq : seqsToLoad) {

			String currSessSeq = seq.getSessionName() + "|" + seq.getSequenceName();

			// The input sequence always gets events. Related sequences get them only when their
			// load type matches the input one.
			if(!currSessSeq.equals(inputSessSeq)) { // Not the same input session-seq
				// Check if both of the input and current sessions are of same type of load methods (HS or non-HS)
				if(!(areAllSeqsSameLoadType(inputSeqInfo, seq))) { // Do not send any event if they are not of same load type
					Log.trace(this, METHOD, "do not send a process event as session " + seq.getSessionName() + " and sequence " + seq.getSequenceName() + " are not of the same load type");
					continue;
				}
			}
			
			StateMgr seqSM = getSessionMgr().getSessionStateMgr(seq.getSessionName());

			// Only response codes 20, 21 and 33 lead to state events.
			if (hsrp.getResponseCode() == 20 || hsrp.getResponseCode() == 21
					|| hsrp.getResponseCode() == 33) {

				// A result type other than 2 enables. Type 2 reports not loaded under the new
				// rules, otherwise disables. While a load is in progress neither event is sent.
				if (result != null && result.getResultType() != 2) {
					seqSM.processEvent(new StateChangeEvent("ENABLE_HYPERSWAP", seq.getSequenceName()));
				} else if (result != null) {

					boolean isNewHSRules = seqSM.isNewHyperSwapRules();

					if (isNewHSRules && isNotLoaded(hsrp)
							&& !isLoading(hsrp)) {

						StateChangeEvent sce = new StateChangeEvent("NOT_LOADED", seq.getSequenceName());
						sce.setSequenceName(seq.getSequenceName());
						seqSM.processEvent(sce);
					} else if (!isLoading(hsrp)) {

						StateChangeEvent sce = new StateChangeEvent("DISABLE_HYPERSWAP", seq.getSequenceName());
						sce.setSequenceName(seq.getSequenceName());
						seqSM.processEvent(sce);
					}
				}
			}
		}

		Log.exit(this, METHOD);
	}

	private boolean isLoading(ZOSHyperswapResponsePacket hsrp) {
		// True when bit 4096 of the status flags is set; all other bits are ignored.
		return (hsrp.getSessionStatusFlags() & 4096) != 0x00000000;
	}

	private boolean isNotLoaded(ZOSHyperswapResponsePacket hsrp) {
		return !isLoaded(hsrp);
	}

	private boolean isLoaded(ZOSHyperswapResponsePacket hsrp) {
		// Loaded is reported when bit 536870912 of the status flags is clear, so a flags value of
		// 0 counts as loaded.
		return (hsrp.getSessionStatusFlags() & 536870912) == 0x00000000;
	}

}
