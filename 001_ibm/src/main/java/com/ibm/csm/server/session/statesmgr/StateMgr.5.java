package com.ibm.csm.server.session.statesmgr;
import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.policy.status.StatusMessageFactory;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.common.results.query.SnapshotInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.openswap.OpenSwapSequenceEngine;
import com.ibm.csm.server.session.HyperswapSequenceEngine;
import com.ibm.csm.server.session.NonApplicableSequenceEngine;
import com.ibm.csm.server.session.SessionLockExistsException;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.SwapEngine;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.Work;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;

/**
 * Implementation of the SessionStateManager interface.
 * 
 */
public class StateMgr implements SessionStateManager, StateChangeEventListener 
{

	private String sessionName;
	private CopyRules copyRules;

	protected ChangeRecordingSessionData sessionData;

	private SessionInfoBuilder infoBuilder;

	private Hashtable<String, SequenceWrapper> sequences = new Hashtable<String, SequenceWrapper>();
	
	/**
	 * One static pool is shared by every StateMgr instance, so events from all sessions queue on
	 * the same threads.
	 */
	private static ThreadService eventThreadPool = ThreadService.getThreadService("CSMSRV", RMLog.log);
	
	private Hashtable<String, SwapEngine> swapEngines = new Hashtable<String, SwapEngine>();

	/**
	 * Holds the delayed "UNEXPECTED Suspend" handler that is waiting to run, or null when none is
	 * pending; start() and work() use it so only one such handler is scheduled at a time.
	 */
	private EventHandler unexpectedSuspendWorkThrd = null;
	
	
	/**
	 * Records the state, production role, event name and sequence name of the last processed event.
	 */
	private static class LastProcessedEvent 
	{
		private String stateWhenProcessed = NONE;
		private String productionRoleWhenProcessed = NONE;
		private String eventNameWhenProcessed = NONE;
		private String sequenceNameWhenProcessed = NONE;

		public static final String NONE = "none";

		/**
		 * Every field keeps its NONE default, so this instance equals another whose four values
		 * were all null or "none".
		 */
		LastProcessedEvent() {
			RMLog.log.entry(this, "LastProcessedEvent()", "clear last processed event");
		}

		/**
		 * Null arguments are stored as NONE, so equals() and hashCode() never meet a null field,
		 * and a null value compares equal to a literal "none".
		 */
		LastProcessedEvent(String state, String role, String event, String sequence) {
			setStateWhenProcessed(state);
			setProductionRoleWhenProcessed(role);
			setEventNameWhenProcessed(event);
			setSequenceNameWhenProcessed(sequence);
		}

		private void setStateWhenProcessed(String state) {
			if (state != null) {
				this.stateWhenProcessed = state; 
			} else {
				this.stateWhenProcessed = NONE;
			}
		}
		
		private void setProductionRoleWhenProcessed(String role) {
			if (role != null) {
				this.productionRoleWhenProcessed = role;
			} else {
				this.productionRoleWhenProcessed = NONE;
			}	
			}

		private void setEventNameWhenProcessed(String event) {
			if (event != null) {
				this.eventNameWhenProcessed = event;
			} else {
				this.eventNameWhenProcessed = NONE;
			}	
			}

		private void setSequenceNameWhenProcessed(String sequence) {
			if (sequence != null) {
				this.sequenceNameWhenProcessed = sequence;
			} else {
				this.sequenceNameWhenProcessed = NONE;
			}

		}

		@Override
		public String toString(){
			StringBuilder sb = new StringBuilder();
			sb.append("stateWhenProcessed: ").append(stateWhenProcessed);
			sb.append(" productionRoleWhenProcessed: ").append(productionRoleWhenProcessed);
			sb.append(" eventNameWhenProcessed: ").append(eventNameWhenProcessed);
			sb.append(" sequenceNameWhenProcessed: ").append(sequenceNameWhenProcessed);
			return sb.toString();
		}

		@Override
		public int hashCode(){
			int prime = 31;
			return (stateWhenProcessed.hashCode() * prime + productionRoleWhenProcessed.hashCode() * prime)
					* eventNameWhenProcessed.hashCode() * prime + sequenceNameWhenProcessed.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof LastProcessedEvent)) {
				return false;
			}
			return this.isSameAs((LastProcessedEvent) obj);

		}

		/**
		 * Any exception during the comparison is logged and counted as a difference, never as a
		 * match.
		 */
		private boolean isSameAs(LastProcessedEvent lpe){
			String METHOD = "isSameAs";
			boolean comparisonResult = true;
			RMLog.log.trace(this, METHOD, "New event: " + lpe.toString());
			RMLog.log.trace(this, METHOD, "Last event: " + this.toString());
			try {
				if ( (!lpe.stateWhenProcessed.equals(stateWhenProcessed)) ||
					 (!lpe.productionRoleWhenProcessed.equals(productionRoleWhenProcessed)) ||
					 (!lpe.eventNameWhenProcessed.equals(eventNameWhenProcessed)) ||
					 (!lpe.sequenceNameWhenProcessed.equals(sequenceNameWhenProcessed)) ) {
					comparisonResult = false;
				}
			} catch (Exception e) {
				RMLog.log.exception(this, METHOD, e);
				comparisonResult = false;
			}
			return comparisonResult;
		}		
	}


	/**
	 * Runs one state change event off the caller's thread, either right away or after the event's
	 * delay.
	 */
	private class EventHandler implements Work {

		DriverLocal driver;
		PairLocal pair;
		StateChangeEvent driverEvent;
		SchedulerService scheduler = null;

		boolean unexpectedSuspendEvent = false;

		EventHandler(PairLocal pair, DriverLocal driver, StateChangeEvent driverEvent, boolean haveSessionLock) {
			RMLog.log.entry("EventHandler", "EventHandler(contructor");
			this.driver = driver;
			this.pair = pair;
			this.driverEvent = driverEvent;

			RMLog.log.exit("EventHandler", "EventHandler(contructor)");
		}
		
		public void start(){
			int delay = driverEvent.getDelayTime();
			if (delay == 0) 
				eventThreadPool.addWork(this);
			else {
				if (scheduler == null) {
					scheduler = SchedulerService.getScheduler("CSMSRV");
				}
				// The delay is in seconds; the 1000L keeps the product in long arithmetic, so a
				// delay of 30 starts the work 30,000 ms from now.
				Date startTime = new Date(System.currentTimeMillis() + (delay * 1000L));
				// only one delayed unexpected suspend is scheduled at a time
				if ("UNEXPECTED Suspend".equals(driverEvent.getEventName())) {
					// While an unexpected suspend is pending, further ones are dropped rather than
					// queued behind it.
					if (unexpectedSuspendWorkThrd == null) {
						unexpectedSuspendWorkThrd = this;
						scheduler.schedule(unexpectedSuspendWorkThrd, startTime, true);
						unexpectedSuspendEvent = true;
					}
				} else
					scheduler.schedule(this, startTime, true);
			}
		}
		
		@Override
		public void work() {
			
			RMLog.log.entry("EventHandler", "run");
			try {
				
				// The slot is cleared before processing, so an unexpected suspend that arrives
				// while this one runs can be scheduled again.
				if (unexpectedSuspendEvent) {
					unexpectedSuspendWorkThrd = null;
					this.unexpectedSuspendEvent = false;
				}
				// Runs without the session lock; if another holder has it, the event is logged and
				// dropped, not retried.
				processEvent(pair, driver, driverEvent, false);
			}  catch (SessionLockExistsException e) {
				RMLog.log.exception(this, "exception", e);
			} 
			RMLog.log.exit("EventHandler", "run");
		}
	}
	
	public boolean 	isSequenceGCModeOnly(String sequence) {
		SequenceWrapper sw = (SequenceWrapper) sequences.get(sequence);
		boolean cgOnly = sw.isGCOnlyMode();
		return cgOnly;
	}
	
	public boolean isSequenceGMLegSuspended(String sequence) {
		SequenceWrapper sw = (SequenceWrapper) sequences.get(sequence);
		return sw.isGMLegSuspended();
	}

	/**
	 * Returns false when the current state and production role map to no State, or that State has
	 * no participating sequence list.
	 */
	public boolean isSequenceParticipating(String seqName) {
		ChangeRecordingSessionData data = getSessionData();
		
		CopyRules copyRules = getCopyRules();
	    String currentState = data.getState();
	    String currentRole = data.getProductionRole();
	    State sessState = copyRules.getState(currentState, currentRole);
	    if ( sessState == null )
	        return false;
	    
	    ArrayList<String> partSeq = sessState.getParticipatingSeqs();
	    if ( partSeq == null)
	        return false;
	    
	    return partSeq.contains(seqName);
	}
	
	public SessionOverview getSessionOverview() {
		return infoBuilder.buildSessionOverview();
	}
	
	/**
	 * Checks run in a fixed order: Open Swap, then HyperSwap, then Hardened Freeze only, then a
	 * non-applicable engine. A cached engine is reused only when it is the type chosen.
	 */
	public SwapEngine getSwapEngine(String sequenceName) {
		//
		// Get the current swap engine
		//
		SwapEngine se = swapEngines.get(sequenceName);
		
		//
		// Make sure we have all the configuration objects and that the sequence exists
		//
		CopyRules cr = getCopyRules();
		if ( cr == null ) {
			RMLog.log.exit(this, "getSwapEngine", "ERROR: CopyRules is NULL");
			// This engine, like the one for an unknown sequence below, is not stored in
			// swapEngines, so each such call builds a new one.
			return new NonApplicableSequenceEngine(sessionName, sequenceName);
		}
		Sequence seq = cr.getSequence(sequenceName);
		if ( seq == null ) {
			RMLog.log.exit(this, "getSwapEngine", "ERROR: Sequence not found: " + sequenceName);
			return new NonApplicableSequenceEngine(sessionName, sequenceName);
		}
		
		Hashtable<String, Options> sessOptions = cr.getOptions();
		
		//
		// Check for Open Swap
		//
		if ( seq.isHyperswapable() ) {
			Options option = sessOptions.get("OPENSWAP");
			if ( option != null ) {
				OpenSwapOptions openoption = (OpenSwapOptions) option;
				if ( openoption.isSet() ) {
					if ( se != null && se instanceof OpenSwapSequenceEngine ) {
						return se;
					}
					OpenSwapSequenceEngine osse = new OpenSwapSequenceEngine(sessionName, sequenceName);
					// The new engine is stored before the old one is shut down and before the new
					// one is initialized; the HyperSwap and Hardened Freeze branches keep the same
					// order.
					swapEngines.put(sequenceName, osse);
					if ( se != null )  se.shutdown();
					osse.initialize();
					return osse;
				}
			}
		}
		
		//
		// Check for HyperSwap
		//
		if ( seq.isHyperswapable() ) {
			Options  option     = sessOptions.get("HYPERSWAP");
			// Multi-target Metro Mirror rules hold one option per sequence, keyed by the sequence
			// name appended; for a sequence named "X" the key is "HYPERSWAPX".
			if(isMultiTargetMMRules()) option = sessOptions.get("HYPERSWAP" + sequenceName);
			boolean isZOSHyperSwap = isZOSHyperSwap(option);
			if (isZOSHyperSwap && CSM.getZoshm() != null)  {
				if ( se != null && se instanceof HyperswapSequenceEngine ) {
					return se;
				}
			HyperswapSequenceEngine hse = new HyperswapSequenceEngine(sessionName, sequenceName);
			swapEngines.put(sequenceName, hse);
			if ( se != null )  se.shutdown();
			hse.initialize();
			return hse;
			}
		}
		
		//
		// Check for Hardened Freeze only
		//
		if ( CSM.getZoshm() != null )  {
			ZOSHardenedFreezeOption hfOpt = CSM.getZoshm().getHardenedFreezeOptions(this, sequenceName);
			if ( hfOpt != null && hfOpt.isSet() )  {
				IZOSConnectionMonitor zConn = ZOSConnectionFinder.findZOSConnectionForSessionBySysplex(getSessionName(), this);
				boolean isZOS = ZOSUtility.isConnectedTozOS(zConn);
				if ( isZOS )  {
					if ( se != null && se instanceof HyperswapSequenceEngine )  return se;
					HyperswapSequenceEngine hse = new HyperswapSequenceEngine(sessionName, sequenceName);
					swapEngines.put(sequenceName, hse);
					if ( se != null )  se.shutdown();
					hse.initialize();
					return hse;
				}
			}
		}
		
		//
		// Nothing else applies, so return a Non-Applicable swap engine
		//
		if ( se != null && se instanceof NonApplicableSequenceEngine ) {
			return se;
		}
		NonApplicableSequenceEngine nase = new NonApplicableSequenceEngine(sessionName, sequenceName);
		swapEngines.put(sequenceName, nase);
		return nase;
	}
	
	/**
	 * MMHyperswapRules always counts as z/OS HyperSwap, even when the option is missing or not
	 * set.
	 */
	public boolean isZOSHyperSwap(Options option) {
		//MM has it automatically
		boolean basicHS = (getCopyRules() instanceof MMHyperswapRules);

		boolean zosHS = false;
		if ( option != null ) {
			HyperswapOptions hyperoption = (HyperswapOptions) option; 
			zosHS = hyperoption.isSet();
		}
		return zosHS || basicHS;
	}
	
	public boolean isZOSHyperSwapSet(String sequenceName) {
		HyperswapOptions option = (HyperswapOptions) getCopyRules().getOptions().get("HYPERSWAP");
		if(isMultiTargetMMRules()) option = (HyperswapOptions) copyRules.getOptions().get("HYPERSWAP" +sequenceName);
		return isZOSHyperSwap(option);
	}
	
	/**
	 * Returns false at the first missing piece: copy rules, their options table, the HyperSwap
	 * manager, or the option itself.
	 */
	public boolean isZOSHardenedFreezeSet(String sequenceName) {
		CopyRules cr = getCopyRules();
		if ( cr == null ) {
			return false;
		}
		Hashtable<String, Options> table = cr.getOptions();
		if ( table == null ) {
			return false;
		}

		ZOSHyperswapManager zoshm = CSM.getZoshm();
		if ( zoshm == null ) {
			return false;
		}

		ZOSHardenedFreezeOption zosHFOpt = zoshm.getHardenedFreezeOptions(this, sequenceName);
		if ( zosHFOpt == null )  return false;
		return zosHFOpt.isSet();
	}
	
	/**
	 * Calling getSwapEngine here can create, replace or shut down cached engines as a side effect.
	 */
	public Collection<SwapEngine> getAllSwapEngines() {

		ArrayList<SwapEngine> swapEngines = new ArrayList<SwapEngine>();
		
		//get the engines of all hyperswapable and hardened freeze sequences
		CopyRules rules = getCopyRules();
		for ( Sequence sequence : rules.getSequences().values() ) {
			if ( sequence.isHyperswapable() ) {
				SwapEngine engine = getSwapEngine(sequence.getName());
				swapEngines.add(engine);
			}
			else {
				// A sequence that cannot be hyperswapped is included only when it is an MM
				// sequence and the session's "Hardened Freeze" option is set.
				if ( isZOSHFSequence(sequence) ) {
					SwapEngine engine = getSwapEngine(sequence.getName());
					swapEngines.add(engine);
				}
			}
		}
		
		return swapEngines;
	}

	private boolean isZOSHFSequence(Sequence sequence) {
		if ( !"MM".equals(sequence.getInternalSeqType()) )  return false;
		ZOSHardenedFreezeOption option = (ZOSHardenedFreezeOption) getCopyRules().getOptions().get("Hardened Freeze");
		if ( option != null && option.isSet() ) {
			return true;
		}
		return false;
	}

	//default: the command is not supported for this session type
	public RMCmdResult runSnapGroupCommand(SnapGroupCommandContext context) {
		String sessionName = getSessionName();
		RMCmdResult result = new RMCmdResult(
				"IWNR1318E", 
				new String[] {context.getCommand(), sessionName, getCopyRules().getName()});
		result.setSession(sessionName);
		return result;
	}

	//default: snapshots are not valid for this session type
	public SnapshotInfo getSnapshotInfo(String groupName) {
		return SnapshotInfo.invalidSessionType(getSessionName(), getCopyRules()).build();
	}
	
	/**
	 * Returns null for LOAD_ASYNC, for unknown actions, for a skipped suspend and for a removal
	 * outside "Target Available".
	 */
	public CmdResult runHyperswapAction(HyperswapAction action, Date cmdDate) {
		final String METHOD = "runHyperswapAction";
		RMLog.log.entry(this, METHOD);
		CmdResult result = null;
		SwapEngine engine = getSwapEngine(action.getSequenceName());
		
		StatusMessage statusMessage = StatusMessageFactory.getHyperswapStatusMessge(action, getSessionName());

		try {
			//Create a StatusMessage for that the command is running.
			if ( statusMessage != null )  addStatusMessage(statusMessage);
			
			RMLog.log.trace(this, METHOD, " ********************  Running Hyperswap Action "+action.getName() + "  ************************"); 

			if(action.getName().equals("Remove TA Inconsistent Pairs")) {
				if (getState().equals("Target Available")) {
					result = removeTargetAvailableInconsistentPairs(action.getSequenceName());
				}
				else
					RMLog.log.info(this, "runHyperswapAction", "Session state is not Target Available.");
			} else if (action.getName().equals("hyperswap") ) {
				result = engine.swap();
				
			} else if (action.getName().equals("Purge Action") ) {
				result = engine.purge();
				
			} else if (action.getName().equals("CRITICAL_PURGE") ) {
				result = engine.criticalPurge( action.isForce() );
				
			} else if (action.getName().equals("LOAD_TEST") ) {
				result = engine.loadTest();
				
			} else if (action.getName().equals("LOAD_ASYNC") ) {
				engine.asyncLoadOnStart();
				
			} else if (action.getName().equals("LOAD") ) {
				result = engine.loadOnStart( action.isForce() );

			} else if (action.getName().equals("RELOAD") ) {
				result = engine.reload( action.isForce() );
				
			} else if (action.getName().equals("SUSPEND") ) {
				// A suspend goes to the engine only after some configuration has been loaded for
				// the sequence.
				if ( hasAnyConfigBeenLoaded(action.getSequenceName()) ) {
					result = engine.suspend(cmdDate);
					
				} else {
					Log.warning(this, METHOD, "No configuration has been loaded...do not issue suspend through the HS manager");
				}
				
			} else {
				RMLog.log.warning(this, METHOD, "UNKNOWN HYPERSWAP ACTION: " + action.getName());
			}
			
		} finally {
			RMLog.log.trace(this, METHOD, " ********************  Done Running Hyperswap Action " + action.getName() + "  ************************"); 
			if ( statusMessage != null ) {
				removeStatusMessage(statusMessage);
			}			
		}

		RMLog.log.exit(this, METHOD);
		return result;
	}

	/**
	 * Returns null when no pair in this sequence is both "Target Available" and inconsistent;
	 * otherwise the copy sets holding those pairs are destroyed.
	 */
	protected RMCmdResult removeTargetAvailableInconsistentPairs(String sequenceName) {

		Collection<PairLocal> targetAvailablePairs = Repository.pair.findPairsBySequenceAndState(sessionName, sequenceName, "Target Available");
		Collection<PairLocal> targetAvailableInconsistentPairs = new ArrayList<PairLocal>();
		for(PairLocal pair : targetAvailablePairs) {
			if (pair.getIsConsistent() == false)
				targetAvailableInconsistentPairs.add(pair);
		}
		if (targetAvailableInconsistentPairs.isEmpty()) {
			exit(this, "removeTargetAvailableInconsistentPairs", "No pairs to remove.");
			return null;
		}
		
		Collection<String> copySetsToRemove = new ArrayList<String>();
		for(PairLocal pair : targetAvailableInconsistentPairs) {
			copySetsToRemove.add(pair.getCopysetID());
		}
		
		SessionMgr mgr = getSessionMgr();	
		return mgr.destroyCopyset(sessionName, copySetsToRemove.toArray(new String[0]), true, false, null);
		
	}
	
	public boolean isExceptionFound() {
		return getSessionData().isErrorFound();
	}

	public boolean isRecoverable() {
		return getSessionData().isRecoverable();
	}

	public boolean isShadowing() {
		return getSessionData().isShadowing();
	}
	
	protected ChangeRecordingSessionData getSessionData() {
		return sessionData;
	}
	
	public SequenceInfo[] getSequences() {
		ArrayList<SequenceInfo> visibleSeqs = new ArrayList<SequenceInfo>();
		for (SequenceWrapper seqWrapper : sequences.values()) {
			SequenceInfo seq = seqWrapper.getSequenceInfo();
			// Only sequences whose visibility value is 0 are returned.
			if ( getCopyRules().getSequence(seq.getSequenceName()).getVisibility() == 0 ) {
				visibleSeqs.add(seq);
			}
		}
		return visibleSeqs.toArray(new SequenceInfo[0]);
	}
	
}
