package com.ibm.csm.server.session.statesmgr;
import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.SessionLockExistsException;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class StateMgr implements SessionStateManager, StateChangeEventListener
{
	private String sessionName;
	private CopyRules copyRules;
	/** Session overview information. */
	protected ChangeRecordingSessionData sessionData;
	/** Used to post change-state event information. */
	private StateMgrEventPoster<? extends SessionInfo> sessionInfoPoster;
	/** Used to post session overview event information. */
	private StateMgrSessionOverviewEventPoster sessionOverviewPoster = new StateMgrSessionOverviewEventPoster(this);
	/** Sequences of this session, keyed by sequence name. */
	private Hashtable<String, SequenceWrapper> sequences = new Hashtable<String, SequenceWrapper>();
	/** List of boxes which are disconnected, will be empty if none */
	private Set<String> disconnectedBoxes = Collections.synchronizedSet(new HashSet<String>());
	/** List of roles with a disconnected pair , will be empty if none */
	private Set<String> disconnectedRolePairs = Collections.synchronizedSet(new HashSet<String>());
	/** Status Messages that should currently be reflected in session/pair **/
	private Hashtable<String, StatusMessage> statusMessages = new Hashtable<String, StatusMessage>();
	private LastProcessedEvent lastProcessedEvent = new LastProcessedEvent();

	/**
	 * Set the session status. The session status can be: defined (-1),
	 * valid (0), warning (1) and severe (2).
	 *
	 * @return was modified if one of the quantities have changed.
	 */
	protected boolean setStatus()
	{
        // Checks run in a fixed order of precedence and the first match wins. For example, a
        // "Suspended..." state is severe (2) even when the session is recoverable. Each branch
        // assigns a value, so the initial -2 is never stored.
        RMLog.log.entry(this, "setStatus");
		// 0 = valid, 1 = Warning (Target Available), 2 = Severe

		int newStatus = -2;
		ChangeRecordingSessionData sessionData = getSessionData();
		String state = sessionData.getState();
		boolean markDisconnectedSevere = false;

		// A disconnected role pair raises severity only when at least one box is disconnected and
		// that role pair's name is one of the session's participating sequences.
		if (disconnectedBoxes.size() > 0)
		{
			ArrayList<String> pseqs = getSessionInfo().getParticipatingSequences();
			RMLog.log.trace(this, "setStatus", "participating sequences:" + pseqs);
			// Iterating a synchronized set is not atomic by itself, so the set is locked for the
			// whole loop.
			synchronized (disconnectedRolePairs)
			{
				Iterator<String> drps = disconnectedRolePairs.iterator();
				while (drps.hasNext())
				{
					String drp = drps.next();
					RMLog.log.trace(this, "setStatus", "disconnected role pair: " + drp);
					if (pseqs.contains(drp))
					{
						markDisconnectedSevere = true;
						break;
					}
				}
			}
		}
		boolean statusMessagesSevere = false;
		boolean statusMessagesWarning = false;
		// The Hashtable is locked so that no message can be added or removed while its values are
		// iterated.
		synchronized (statusMessages)
		{
			for (StatusMessage statusMsg : statusMessages.values())
			{
				if (statusMsg.isError())
				{
					statusMessagesSevere = true;
					break;
				}

				if (statusMsg.isWarning())
				{
					statusMessagesWarning = true;
					continue; // someone else may be an error
				}
			}
		}
		if (state.equals("Defined"))
			newStatus = -1;
		else if (state.startsWith("Suspended"))
			newStatus = 2;
		else if (markDisconnectedSevere)
			newStatus = 2;
		else if (statusMessagesSevere)
		{
			newStatus = 2;
		}
		else if (sessionData.isErrorFound())
			newStatus = 2;
		else if (state.equals("Target Available") && !sessionData.isRecoverable())
			newStatus = 2;
		else if (state.equals("Suspending"))
		{
			// A suspending session is severe if a participating pair is already suspended
			if (hasSuspendedParticipatingPairs())
				newStatus = 2;
			else
				newStatus = 1;
		}
		else if (state.equals("Recovering"))
			newStatus = 1;
		else if (!sessionData.isRecoverable())
			newStatus = 1;
		else if (state.equals("Preparing"))
			newStatus = 1;
		else if (sessionData.isWarningFound())
			newStatus = 1;
		else if (statusMessagesWarning)
			newStatus = 1;
		else if (copyRules.getName().equals("Basic HyperSwap"))
		{
			if (isExceptionFound())
			{
				newStatus = 2;
			}
			else
			{
				newStatus = 0;
			}
		}
		else
			newStatus = 0;

		boolean modified = sessionData.setStatus(newStatus);
		// A change in the HyperSwap status also counts as a modification, even when the numeric
		// status is unchanged.
		boolean hyperswapStatusChanged = sessionData.setHyperswapStatus(getSessionIOSStatus());
		if (hyperswapStatusChanged)
			modified = true;
		RMLog.log.exit(this, "setStatus", "was modified: " + modified);
		return modified;
	}

	private boolean hasSuspendedParticipatingPairs()
	{
		ArrayList<String> pseqs = getSessionInfo().getParticipatingSequences();
		for (String sequenceName : pseqs)
		{
			SequenceInfo sequenceInfo = getSequenceInfo(sequenceName);
			for (PairStateCount count : sequenceInfo.getPairStateCount())
			{
				// Only the "Suspended" state with at least one volume counts. A state entry with
				// zero volumes is ignored.
				if ("Suspended".equals(count.getStateName()) && count.getNumVolsInState() > 0)
				{
					return true;
				}
			}
		}
		return false;
	}

	private boolean hwTypesAreNotSetButShouldBe(int numCopysets)
	{
		// This is true when copy sets exist but no hardware type is recorded yet, for example 3
		// copy sets with an empty type array.
		return (numCopysets > 0 && sessionData.getHardwareTypes().length == 0);
	}

	/**
	 * Sets the number of copy sets. Sets session state to Defined when there
	 * are no more copysets.
	 *
	 * @param numCopysets
	 *            The new number of copy sets
	 * @return was modified if the quantity has changed.
	 */
	protected boolean setNumCopysets(int numCopysets)
	{
		String METHOD = "setNumCopysets";
		ChangeRecordingSessionData sessionData = getSessionData();
		entry(this, METHOD, "new numCopysets=" + numCopysets + " current number copysets=" + sessionData.getCopySetCount());

		boolean modified = sessionData.setCopySetCount(numCopysets);

		// set the HW types, if the number of copysets changed OR the HW types
		// had not yet been set
		if (modified || hwTypesAreNotSetButShouldBe(numCopysets))
		{
			sessionData.setHardwareTypes(SessionDBCmdHandler.findUniqueSpecificTypes(sessionName));
		}

		// If there are no copysets in the session, change the session state to
		// "Defined"
		if (numCopysets == 0)
		{
			trace(this, METHOD, "no more copysets in the session...reset");
			changeSessionState("Defined", false, "No More copysets in the session");
		}

		exit(this, METHOD, "was modified: " + modified);

		return modified;
	}

	/**
	 * Resets the production role to the starting role as defined in the copy
	 * rules
	 */
	private void resetProductionRole()
	{
		String startingRole = getCopyRules().getStartingProductionRole();

		changeProductionRole(startingRole, "No more copy sets");
	}

	/**
	 * Throw a session overview event.
	 */
	public void throwSessionOverviewEvent()
	{
		throwSessionOverviewEvent(false);
	}

	/**
	 * Throw a session overview event.
	 *
	 * @param forceEvents
	 *            If set, forces all the event generation, regardless of
	 *            changes.
	 */
	public void throwSessionOverviewEvent(boolean forceEvents)
	{
		entry(this, "throwSessionOverviewEvent", "Attempting to post SessionOverviewEvent to poster.");
		sessionOverviewPoster.throwEvent(forceEvents);
		// Previous overview values are cleared only after the poster has run.
		clearSessionOverviewPrevValues();
	}

	/**
	 * Throw a session info event.
	 */
	public void throwSessionInfoEvent()
	{
		throwSessionInfoEvent(false);

	}

	/**
	 * Throw a session info event.
	 *
	 * @param forceEvents
	 *            If set, forces all the event generation, regardless of
	 *            changes.
	 */
	public void throwSessionInfoEvent(boolean forceEvents)
	{
		entry(this, "throwSessionInfoEvent", "Attempting to post SessionInfoEvent to poster.");
		sessionInfoPoster.throwEvent(forceEvents);
	}

	public void throwSessionAutoRestartProcessedEvent(int delaytime)
	{
		String METHOD = "throwSessionAutoRestartProcessedEvent";
		entry(this, METHOD);
		sessionInfoPoster.throwAutoRestartProcessedEvent(delaytime);
	}

	public void throwSessionAutoRestartFailedEvent()
	{
		String METHOD = "throwSessionAutoRestartFailedEvent";
		entry(this, METHOD);
		sessionInfoPoster.throwAutoRestartFailedEvent();
	}

	public void processEvent(StateChangeEvent event)
	{
		if (isHyperswapEvent(event))
		{
			// Repeated HyperSwap events are dropped only under the new HyperSwap rules. An event
			// is a repeat when the state, production role, event name and sequence name all equal
			// those of the last one processed.
			if (isNewHyperSwapRules())
			{
				LastProcessedEvent lpe = new LastProcessedEvent(getState(), getProductionRole(), event.getEventName(), event.getSequenceName());
				if (lastProcessedEvent.equals(lpe))
				{
					trace(this, "processEvent", "Already handled a " + event.getEventName() + " for " + sessionName + " " + event.getSequenceName());
					return;
				}
				trace(this, "processEvent", "setting last processed event to:" + lpe);
				lastProcessedEvent = lpe;
			}
		}
		try
		{
			this.processEvent(null, null, event, false);
		}
		catch (SessionLockExistsException e)
		{
			Log.exception(this, "processEvent", e);
		}
		// This runs even when the session lock exception was caught and only logged.
		this.updateStateMgrInformation(false, false);
	}

	protected void processPreparedEvent(StateChangeEvent event)
	{
		String METHOD = "processPreparedEvent";
		entry(this, METHOD);

		// Under the old rules, a Prepared event does not touch the IOS load state.
		if (!isNewHyperSwapRules())
		{
			return;
		}
		// No LOAD is issued if this session and sequence are already inside an async load thread.
		if (ZOSHyperswapManager.getInstance().checkForRecursiveLoad(getSessionName(), event.getSequenceName()))
		{
			trace(this, "processPreparedEvent", "not going to issue a load - in an async load thread already " + event.getSequenceName());
			return;
		}
		SequenceWrapper seqInfo = checkAndGetSequenceWrapper(event);
		SequenceInfo.IOSLoadState loadState = seqInfo.getIOSLoadState();
		boolean ios_connected = seqInfo.isIOSConnected();
		trace(this, METHOD, "Current IOSLoad State = " + loadState);
		switch (loadState)
		{
			case TurnedOff:
			{
				trace(this, METHOD, "do nothing");
				break;
			}
			case HF_Not_Loaded:
			case HF_Partly_Managed:
			case HS_Not_Loaded:
			case HS_Capable:
			{
				// No load is issued while the session is suspending. The load state is left as it
				// is.
				if ("Suspending".equals(this.getState()))
				{
					trace(this, METHOD, "not going to issue a load, in SUSPENDING state" + seqInfo.getSequenceName());
					break;
				}

				trace(this, METHOD, "going to issue a load " + seqInfo.getSequenceName());
				HyperswapAction action = new HyperswapAction("LOAD_ASYNC", seqInfo.getSequenceName());
				this.runHyperswapAction(action, new Date());
				break;
			}
			case HF_Managed:
			case HS_Cmd_Available:
			{
				if (!ios_connected)
				{
					// With IOS disconnected, only pairs whose last result succeeded get IWNR5429E,
					// and all of them get one shared timestamp. Pairs that already have a failing
					// result keep their message.
					Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(seqInfo.getSequenceName(), this.sessionName);
					Date timestamp = new Date();
					for (PairLocal p : pairs)
					{
						if (p.getLastResult().isSuccessful())
						{
							PairExtended pe = new PairExtended(p);
							pe.setNewMsgID("IWNR5429E", timestamp);
							Repository.pair.updatePairLastResult(pe);
						}
					}

				}
				else
				{
					trace(this, "processPreparedEvent", "config is loaded and ios still connected so doing nothing");
				}
				break;
			}
			case HS_Disabled:
			{
				Collection<PairLocal> pairs = Repository.pair.findPairsBySequenceByInCG(this.getSessionName(), seqInfo.getSequenceName(), true);
				if (pairs.size() == 0)
				{
					trace(this, METHOD, "do nothing, no pairs in cg");
					break;
				}

				// at this point we know there's a cg
				boolean recheckpairs = true;
				// Null pairs and pairs with no last result are skipped. One pair already carrying
				// IWNR5422E is enough to skip the pinger.
				for (PairLocal pair : pairs)
				{
					if (null != pair && null != pair.getLastResult())
					{
						if (pair.getLastResult().getMsgKey().equals("IWNR5422E"))
						{
							recheckpairs = false;
							break;
						}
					}
				}

				// No pair is marked disabled yet, so have the pinger recheck
				if (recheckpairs)
				{
					trace(this, METHOD, "issue ping all sessions to make sure that we're disabled still");
					ZOSHyperswapManager.getInstance().wakeUpPinger(true);
				}
				else
					trace(this, METHOD, "do nothing, pairs already marked disabled");
				break;
			}
			default:
			{
				trace(this, METHOD, "some other load state.");
			}
		}
		exit(this, METHOD);
	}

	protected void processAllSuspendedEvent(StateChangeEvent event)
	{
		handleIOSLoadStateForEvent(event);
	}

	protected void processAllTargetAvailableEvent(StateChangeEvent event)
	{
		handleIOSLoadStateForEvent(event);
	}

	protected void handleIOSLoadStateForEvent(StateChangeEvent event)
	{
		String METHOD = "handleIOSLoadStateForEvent";
		SequenceWrapper seqInfo = checkAndGetSequenceWrapper(event);
		if (!seqInfo.isIOSConnected())
		{
			trace(this, METHOD, "setting IOS loadstate to " + SequenceInfo.IOSLoadState.TurnedOff);
			if (!compareAndSetIOSStateForSequence(seqInfo.getSequenceName(), SequenceInfo.IOSLoadState.TurnedOff, SequenceInfo.IOSLoadState.HS_Capable, SequenceInfo.IOSLoadState.HS_Cmd_Available))
			{
				trace(this, METHOD, "failed to set IOS state");
			}
		}
		return;
	}

	private boolean areAllPairsPrepared(String sequenceName)
	{
		// Every copy set must be Prepared, and there must be at least one. For example, 4 Prepared
		// pairs with 4 copy sets gives true, 3 of 4 gives false, and 0 of 0 gives false.
		int in = Repository.pair.findPairsBySequenceAndState(sessionName, sequenceName, "Prepared").size();
		if (in == this.getNumCopysets() && in > 0)
			return true;
		return false;
	}

	private SequenceWrapper checkAndGetSequenceWrapper(StateChangeEvent event)
	{
		String seqName = event.getSequenceName();
		if (null == seqName)
		{
			seqName = SessionMgr.tryToFindHSSequence(this);
		}

		SequenceWrapper sw = sequences.get(seqName);
		return sw;
	}

	private void processIOSEvent(StateChangeEvent event)
	{
		String METHOD = "processIOSEvent";
		String eventName = event.getEventName();
		entry(this, METHOD, eventName);
		String sequenceName = event.getSequenceName();
		// When the event carries no sequence name, the HyperSwap sequence is looked up from the
		// session.
		if (null == sequenceName)
		{
			sequenceName = SessionMgr.tryToFindHSSequence(this);
		}

		if ("MODE_ACTIVATED".equals(eventName))
		{
			if (areAllPairsPrepared(sequenceName))
			{
				this.processPreparedEvent(event);
			}
		}
		else if ("DISABLE_HYPERSWAP".equals(eventName))
		{
			compareAndSetIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Disabled, SequenceInfo.IOSLoadState.HS_Capable, SequenceInfo.IOSLoadState.HS_Cmd_Available);
		}
		else if ("ENABLE_HYPERSWAP".equals(eventName))
		{
			Collection<PairLocal> pairsInCg = Repository.pair.findPairsBySequenceByInCG(sessionName, sequenceName, true);
			// If every copy set has its pair in the consistency group, the state becomes
			// HS_Cmd_Available. Otherwise it becomes HS_Capable, for example when 3 of 4 pairs are
			// in it.
			if (pairsInCg.size() == this.getNumCopysets())
			{
				setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Cmd_Available);
			}
			else
			{
				setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Capable);
			}
		}
		else if ("IOS_DISCONNECTED".equals(eventName))
		{
			trace(this, METHOD, "IOSLoadState isConnected = false " + sessionName + " " + sequenceName);
			// A disconnect or reconnect applies to every sequence of the session, not only to the
			// named one.
			synchronized (sequences)
			{
				Collection<SequenceWrapper> seqs = sequences.values();
				for (SequenceWrapper sw : seqs)
				{
					sw.setIsIOSConnected(false);
				}
			}
		}
		else if ("IOS_RECONNECTED".equals(eventName))
		{
			trace(this, METHOD, "IOSLoadState isConnected = true " + sessionName + " " + sequenceName);
			boolean isHF = false;
			synchronized (sequences)
			{
				Collection<SequenceWrapper> seqs = sequences.values();
				for (SequenceWrapper sw : seqs)
				{
					sw.setIsIOSConnected(true);

					isHF = sw.getIOSLoadState().isHardenFreezeType();
					if (isHF)
						this.setIOSStateToNotLoaded(sw.getSequenceName());
				}
			}

			if (isHF)
			{
				if (areAllPairsPrepared(sequenceName))
				{
					this.processPreparedEvent(event);
				}
			}
		}
		else if ("NOT_LOADED".equals(eventName))
		{
			this.setIOSStateToNotLoaded(sequenceName);
			if (areAllPairsPrepared(sequenceName))
			{
				this.processPreparedEvent(event);
			}
		}
		// The session info event is thrown for every event name, including names that match no
		// branch.
		this.throwSessionInfoEvent();

		exit(this, METHOD);
	}

	private boolean isHyperswapEvent(StateChangeEvent event)
	{
		String name = event.getEventName();
		// This list must match the names that processIOSEvent handles, because only these names
		// pass through the repeated-event check.
		if (name.equals("MODE_ACTIVATED") || name.equals("DISABLE_HYPERSWAP") || name.equals("ENABLE_HYPERSWAP") || name.equals("IOS_DISCONNECTED") || name.equals("IOS_RECONNECTED") || name.equals("NOT_LOADED"))
		{
			return true;
		}
		return false;
	}

	/*
	 * Sets the load state only if the purge type matches the kind of the
	 * current load state (harden freeze or HyperSwap).
	 */
	public void setIOSStateForSequence(String sequenceName, IZOSHyperswapManager.PurgeType pt, SequenceInfo.IOSLoadState state)
	{
		String METHOD = "setIOSStateForSequence";
		entry(this, METHOD, sequenceName + "purgetype " + pt.toString() + " want to set IOSLoadState to " + state.toString());

		synchronized (sequences)
		{
			SequenceWrapper info = sequences.get(sequenceName);

			SequenceInfo.IOSLoadState oldLoadState = info.getIOSLoadState();
			// check for type of purge against state.
			if (oldLoadState.isHardenFreezeType() && pt == IZOSHyperswapManager.PurgeType.MM)
			{
				info.setIOSState(state);
			}
			else if (oldLoadState.isHyperSwapType() && (pt == IZOSHyperswapManager.PurgeType.HS || pt == IZOSHyperswapManager.PurgeType.DEFAULT))
			{
				info.setIOSState(state);
			}
		}
	}

	public void setIOSStateForSequence(String sequenceName, SequenceInfo.IOSLoadState state)
	{
		String METHOD = "setIOSStateForSequence";
		entry(this, METHOD, "set IOS state to " + state + " for session " + this.getSessionName() + " and sequence " + sequenceName);
		synchronized (sequences)
		{
			// A null sequence name leaves every state and the HyperSwap status unchanged.
			if (null != sequenceName)
			{
				SequenceWrapper info = sequences.get(sequenceName);
				// Once a load is issued after an enable or disable, the last processed event is
				// cleared. A later identical enable or disable is then not dropped as a repeat.
				if ((state == SequenceInfo.IOSLoadState.HF_Load_Issued || state == SequenceInfo.IOSLoadState.HS_Load_Issued) && lastProcessedEvent != null && (lastProcessedEvent.eventNameWhenProcessed.equals("ENABLE_HYPERSWAP") || lastProcessedEvent.eventNameWhenProcessed.equals("DISABLE_HYPERSWAP")))
				{
					trace(this, "setIOSStateForSequence", "reset the last processed message");
					resetLastProcessedEvent();
				}
				info.setIOSState(state);
				// The session HyperSwap status is refreshed while the sequences lock is still
				// held, so it reflects the state that was just set.
				this.updateSessionHyperswapStatus();
			}
		}
	}

	public void setIOSStateToNotLoaded(String sequenceName)
	{
		synchronized (sequences)
		{
			SequenceWrapper info = sequences.get(sequenceName);
			SequenceInfo.IOSLoadState state = info.getIOSLoadState();

			// The not-loaded state keeps the kind of the current state. A state that is neither
			// HyperSwap nor harden freeze becomes TurnedOff.
			if (state.isHyperSwapType())
				info.setIOSState(SequenceInfo.IOSLoadState.HS_Not_Loaded);
			else if (state.isHardenFreezeType())
				info.setIOSState(SequenceInfo.IOSLoadState.HF_Not_Loaded);
			else
				info.setIOSState(SequenceInfo.IOSLoadState.TurnedOff);
		}
	}

	public boolean isIOSStateOffOrNotLoaded(String sequenceName)
	{
		synchronized (sequences)
		{
			SequenceWrapper info = sequences.get(sequenceName);

			SequenceInfo.IOSLoadState state = info.getIOSLoadState();

			return state.isOffOrNotLoaded();

		}
	}

}
