package com.ibm.csm.server.session.statesmgr;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.rules.MMRules;
import com.ibm.csm.common.policy.rules.MT_MM_GMPracticeRules;
import com.ibm.csm.common.policy.rules.MT_MM_GMRules;
import com.ibm.csm.common.policy.rules.MT_MM_GM_Site3GMRules;
import com.ibm.csm.common.policy.rules.MT_MM_MMRules;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.SwapEngine;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.driver.ESSGMDriver;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.policy.actions.GMJoinedPolling;
import com.ibm.csm.server.session.policy.actions.GMRemovedPolling;
import com.ibm.csm.server.session.polling.AutoBackupMonitor;
import com.ibm.csm.server.session.polling.ProgressMonitor;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StateMgr implements SessionStateManager, StateChangeEventListener {

    // Lock for this session's state
    private SessionLock sessionLock;

    // The name of the session
    private String sessionName;

    // The CopyRules this session is running under
    private CopyRules copyRules;

    // For triggering refreshes of this sessions's information
    private StateMgrEventPoster<? extends SessionInfo> sessionInfoPoster;

    // For triggering refreshes of this sessions's session overview
    private StateMgrSessionOverviewEventPoster sessionOverviewPoster = new StateMgrSessionOverviewEventPoster(this);

    // Poller used for sessions to check periodically
    // that a pre-configured sequence has joined the session
    public GMJoinedPolling gmJoinedPoller = null;
    // Poller used for sessions to check periodically
    // when a sequence has been removed from a session
    public GMRemovedPolling gmRemovedPoller = null;

    // Per-sequence state, keyed by sequence name
	private Hashtable<String, SequenceWrapper> sequences = new Hashtable<String, SequenceWrapper>();

	// Progress monitors run for this session
	private ArrayList<ProgressMonitor> progressMonitors = new ArrayList<ProgressMonitor>();

	private LastProcessedEvent lastProcessedEvent = new LastProcessedEvent();

	// Swap Engine processing
	private Hashtable<String, SwapEngine> swapEngines = new Hashtable<String, SwapEngine>();

	private final ExecutorService changePairStatesExec = Executors.newCachedThreadPool();

	private boolean hardenedFreezeLoaded = false;

	public void createGmRemovedPoller(ESSGMDriver driver, int sessionID) {
		String METHOD = "createGmRemovedPoller";
		entry(this, METHOD);
		// With a null driver nothing is created or replaced.
		if (driver != null) {
			if (gmRemovedPoller == null) {
				trace(this, METHOD, "There is no GMRemovedPolling Object, going to create one.");
				gmRemovedPoller = new GMRemovedPolling(driver, sessionID, driver.getMasterSelector());
			}
			else if (!gmRemovedPoller.getSequenceName().equals(driver.getSequenceName()) || gmRemovedPoller.getStoppedPolling()) {
				Log.warning(this, METHOD, "There is a GMRemovedPolling Object but it has either stopped polling or it is for a different sequence.");
				trace(this, METHOD, "Going to stop the existing GMRemovedPolling Object before creating a new one.");
				gmRemovedPoller.stopPolling();
				gmRemovedPoller = new GMRemovedPolling(driver, sessionID, driver.getMasterSelector());
			}
			else {
				trace(this, METHOD, "Looks like there is already an active GMRemovedPolling Object for this session and sequence.");
			}
		}
		exit(this, METHOD);
	}

	public void clearJoinedPoller() {
		entry(this, "clearJoinedPoller", "clearing the joinedpoller");
		gmJoinedPoller = null;
		exit(this, "clearJoinedPoller");
	}

	public void clearGMRemovedPoller() {
		entry(this, "clearRemovedPoller", "clearing the removedpoller");
		// This only drops the reference. It does not call stopPolling.
		gmRemovedPoller = null;
		exit(this, "clearRemovedPoller");
	}

	private void clearProgressPollers() {
		String METHOD = "clearProgressPollers";
		entry(this, METHOD);
		// The list is locked during iteration so it cannot change while the monitors are being
		// cancelled.
		synchronized (progressMonitors) {
			for (ProgressMonitor monitor : progressMonitors) {
				// Cancelled monitors stay in the list; it is not emptied here.
				monitor.cancel();
			}
		}
		exit(this, METHOD);
	}

	private void startupProgressMonitors() {
		String METHOD = "startupProgressMonitors";
		entry(this, METHOD);
		synchronized (progressMonitors) {
			for (ProgressMonitor monitor : progressMonitors) {
				monitor.start();
			}
		}
		exit(this, METHOD);
	}

	protected void clearSessionOverviewPrevValues() {
		getSessionData().resetChangeRecording();
	}

	public void resetLastProcessedEvent() {
		lastProcessedEvent = new LastProcessedEvent();
	}

	public void setLastProcessedEvent(LastProcessedEvent lpe) {
		lastProcessedEvent = lpe;
	}

	public SessionLock getSessionLock() {
		return sessionLock;
	}

	public boolean isNewHyperSwapRules() {
		// rules under which the IOS load state is tracked per sequence
		CopyRules rules = getCopyRules();
		// Under these rules the load state is kept per sequence in its SequenceWrapper. Under
		// other rules it comes from the production role string or a session-wide flag.
		if (rules instanceof MMRules
				|| rules instanceof MT_MM_MMRules
				|| rules instanceof MT_MM_GMRules
				|| rules instanceof MT_MM_GMPracticeRules
				|| rules instanceof MT_MM_GM_Site3GMRules) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * <p>A method to determine if we have a Hyperswap
	 * config loaded for the provided sequence.</p>
	 *
	 * @param seqName The sequence we want to run this operation under.
	 * @return <code>true</code> if the Hyperswap config has been loaded.
	 */
	public boolean hasHyperswapConfigBeenLoaded(String seqName) {
		// check if hyperswap has been loaded
		if (null==seqName) {
			return false;
		} else {
			if (isNewHyperSwapRules()) {
				SequenceWrapper sw = sequences.get(seqName);
				if (null==sw) {
					return false;
				} else {
					if (sw.getIOSLoadState().isHyperSwapLoaded()) {
						return true;
					} else {
						return false;
					}
				}
			} else {
				// Under older rules seqName is only checked for null; the answer comes from tokens
				// in the session-wide production role.
				if (getProductionRole().indexOf("[hscmdavail]")!=-1) {
					return true;
				}
				if (getProductionRole().indexOf("[hscapable]")!=-1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * <p>A method to determine if we have a Hardened Freeze
	 * config loaded for the provided sequence.</p>
	 *
	 * @param seqName The sequence we want to run this operation under.
	 * @return <code>true</code> if the Hardened Freeze config has been loaded.
	 */
	public boolean hasHardenedFreezeConfigBeenLoaded(String seqName) {
		// check if hardened freeze has been loaded
		if (null==seqName) {
			return false;
		} else {
			if (isNewHyperSwapRules()) {
				SequenceWrapper sw = sequences.get(seqName);
				if (null==sw) {
					return false;
				} else {
					if (sw.getIOSLoadState().isHardenedFreezeLoaded()) {
						return true;
					} else {
						return false;
					}
				}
			} else {
				// This flag is session wide, so every sequence gets the same answer.
				if (hardenedFreezeLoaded) {
					return true;
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * <p>A method to determine if we have a Hyperswap or Hardened Freeze
	 * config loaded for any of the session's sequences.</p>
	 *
	 * @return <code>true</code> if any Config has been loaded.
	 */
	public boolean hasAnySequenceHadAConfigLoaded() {
		// check if anything has been loaded
		ArrayList<String> seqs = getParticipatingSequences();
		// With no participating sequences this returns false.
		for (String seq : seqs) {
			if (hasAnyConfigBeenLoaded(seq)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * <p>A method to determine if we have a Hyperswap or Hardened Freeze
	 * config loaded for the provided sequence.</p>
	 *
	 * @param seqName The sequence we want to run this operation under.
	 * @return <code>true</code> if any Config has been loaded.
	 */
	public boolean hasAnyConfigBeenLoaded(String seqName) {
		// check if hyperswap or hardened freeze has been loaded
		if (hasHyperswapConfigBeenLoaded(seqName) || hasHardenedFreezeConfigBeenLoaded(seqName)) {
			return true;
		} else {
			return false;
		}
	}

	public void destroySession() {
		String METHOD = "destroySession";
		entry(
			this,METHOD,
			"session = "+sessionName);
		// make sure it is all stopped!
		clearProgressPollers();
		shutdownSwapEngines();
		sessionInfoPoster.shutdown();
		sessionOverviewPoster.shutdown();
		// The delete event goes straight to the EventService, so it is still delivered after both
		// posters have been shut down above.
		SessionOverviewEvent sessionDeleteEvent = new SessionOverviewEvent(getSessionInfo(), true);
		postEventToEventService(sessionDeleteEvent);
		// The pool takes no new state-change tasks after this; tasks already running are allowed
		// to finish.
		changePairStatesExec.shutdown();
		autoBackupEventOccurredforSession(AutoBackupMonitor.BackupEvent.DELETE_SESSION);
		exit(this,METHOD);
	}

	protected void shutdownSwapEngines() {
		for (SwapEngine engine : swapEngines.values()) {
			engine.shutdown();
		}
		// Emptying the map keeps a second call from shutting the same engines down again.
		swapEngines.clear();
	}

	protected void postEventToEventService(CSMEvent event) {
		EventService.postEvent(event);
	}

	private ProcessEventResult handleUndefinedCopyRulesEvent(StateChangeEvent event) {
    	final String METHOD = "handleUndefinedCopyRulesEvent";

		ProcessEventResult pr = new ProcessEventResult();
		String sequenceName = event.getSequenceName();
		if (sequenceName!=null) {
			// For Basic HyperSwap sessions, and for any other event, the event is only logged as
			// invalid for the state.
			if (!"Basic HyperSwap".equals(getCopyRules().getName())) {
				if ("ENABLE_HYPERSWAP".equals(event.getEventName())) {
					// Enabling HyperSwap without a loaded configuration means the state is
					// inconsistent, so a purge is run on that sequence.
					if (!hasHyperswapConfigBeenLoaded(sequenceName)) {
						RMLog.log.exit(this,METHOD,"Hyperswap was enabled but the session was not in a correct state...issue purge");
						runHyperswapAction(new HyperswapAction("Purge Action").on(sequenceName),new Date());
					}else{
						RMLog.log.exit(this,METHOD,"Event '"+event.getEventName()+"' is not valid for the current state");
					}
				}else{
					RMLog.log.exit(this,METHOD,"Event '"+event.getEventName()+"' is not valid for the current state");
				}
			}else {
				RMLog.log.exit(this,METHOD,"Event '"+event.getEventName()+"' is not valid for the current state");
			}
		}else{
			exit(this,METHOD,"Null sequenceName");
		}
		// The result is always a fresh default; no branch fills it in.
		return pr;
	}

	private Object purgeLock = new Object();

	/**
	 * Purges a loaded configuration for a hyperswapable sequence under the new HyperSwap rules.
	 *
	 * @param seqName The sequence to purge.
	 */
	public void handlePrePurgeOnStartGC(String seqName) {
		String METHOD = "handlePrePurgeOnStartGC";
		// Check if this sequence is hyperswapable
		Sequence seq = getCopyRules().getSequence(seqName);
		// Sequences that cannot be HyperSwapped are skipped before the lock is taken.
		if (!seq.isHyperswapable()) return;
		// The check and the purge are done under one lock so that concurrent callers cannot both
		// issue a purge for a loaded configuration.
		synchronized (purgeLock) {
			if (hasAnyConfigBeenLoaded(seqName) && isNewHyperSwapRules()) {
				trace(this,METHOD,"Going to issue a purge");
				ZOSHyperswapManager.getInstance().purgeConfiguration(sessionName,seqName,false);
			}
		}
	}

	/**
	 * Under the new HyperSwap rules, removes the HyperSwap mode from the production role
	 * and maps it to the best-fit IOS load state for each sequence.
	 */
	protected void mapModeToIOSLoadState() {
		String METHOD = "mapModeToIOSLoadState";
		if (!isNewHyperSwapRules()) {
			return;
		}
		synchronized (sequences) {
			String prodRole = getProductionRole();
			// The combined tokens come first so that "*[hscmdavail][disconnected]" is stripped
			// whole; checking "*[hscmdavail]" first would leave "[disconnected]" behind. Only the
			// first match is removed, because of the break below.
			String[] hsModes = { "*[hscmdavail][disconnected]", "*[hscapable][disconnected]", "*[disconnected]",
					"*[hscmdavail]", "*[hscapable]" };
			String hsMode = null;
			for (String mode : hsModes) {
				if (prodRole.contains(mode)) {
					hsMode = mode;
					break;
				}
			}
			if (hsMode != null) {
				String newProdRole = getProductionRole().replace(hsMode, "");
				Log.keyEvent(this, METHOD, "Mode changed from: " + prodRole + " to: " + newProdRole, sessionName);
				getSessionData().setProductionRole(newProdRole);
			}
			for (String sequenceName : ZOSHyperswapManager.findHSSequences(this)) {
				int numInCG = Repository.pair.findPairsBySequenceByInCG(sessionName, sequenceName, true).size();
				int numCS = Repository.pair.findPairsBySequence(sequenceName, sessionName).size();
				boolean isConnected = ZOSHyperswapManager.getInstance().isHsibEnabled(sessionName, sequenceName);
				SequenceWrapper sw = sequences.get(sequenceName);
				sw.setIsIOSConnected(isConnected);
				// Only a sequence whose state is still TurnedOff is re-derived. A state that was
				// already mapped is left alone.
				if(SequenceInfo.IOSLoadState.TurnedOff == sw.getIOSLoadState()) {
					HyperswapOptions option = (HyperswapOptions)copyRules.getOptions().get("HYPERSWAP");
					// Under multi-target MM rules the HyperSwap option is held per sequence, keyed
					// by "HYPERSWAP" plus the sequence name.
					if(isMultiTargetMMRules()) option=(HyperswapOptions)copyRules.getOptions().get("HYPERSWAP" + sequenceName);
					if(isZOSHyperSwap(option)) {
						boolean isDisabled = false;
						if (isConnected) {
							// A sequence can only count as disabled while IOS is connected. A
							// disconnected sequence falls through to the pair counts.
							isDisabled = !ZOSHyperswapManager.getInstance().isSessionLoadedNoErrors(this, sessionName, sequenceName);
						}
						// The order is a precedence. Disabled with any pair in the CG wins. Then
						// all pairs in the CG gives Cmd_Available, for example 4 of 4. Some gives
						// Capable, for example 2 of 4. None, or a sequence with no pairs, gives
						// Not_Loaded.
						if (isDisabled && numInCG > 0) {
							setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Disabled);
						} else if(numInCG==numCS && numCS>0) {
							setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Cmd_Available);
						} else if (numInCG>0) {
							setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Capable);
						}else{
							setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Not_Loaded);
						}
					}
					else if(isZOSHardenedFreezeSet(sequenceName)) {
						// Same counting as for HyperSwap: all pairs in the CG (and at least one)
						// gives Managed, some gives Partly_Managed, none gives Not_Loaded.
						if(numInCG==numCS && numCS>0) {
							setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HF_Managed);
						}
						else if(numInCG>0) {
							setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HF_Partly_Managed);
						}
						else {
							setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HF_Not_Loaded);
						}
					}
					else {
						setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.TurnedOff);
					}

				}
			}
		}
	}

}
