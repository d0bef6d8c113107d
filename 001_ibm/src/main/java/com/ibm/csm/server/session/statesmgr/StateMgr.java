package com.ibm.csm.server.session.statesmgr;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionStartRoleChangeAction;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.log.SessionChangeEventLog;
import com.ibm.csm.server.progress.FlashCopyProgressCalculator;
import com.ibm.csm.server.progress.GMProgressCalculator;
import com.ibm.csm.server.progress.ProgressCalculator;
import com.ibm.csm.server.progress.RemoteCopyProgressCalculator;
import com.ibm.csm.server.session.SessionLockExistsException;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.SessionNoLongerExistsException;
import com.ibm.csm.server.session.SwapEngine;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.policy.CopyRulesHelper;
import com.ibm.csm.server.session.policy.actions.GMJoinedPolling;
import com.ibm.csm.server.session.policy.actions.GMRemovedPolling;
import com.ibm.csm.server.session.polling.FlashCopyProgressMonitor;
import com.ibm.csm.server.session.polling.ProgressMonitor;
import com.ibm.csm.server.session.polling.RemoteCopyProgressMonitor;
import com.ibm.csm.util.thread.ThreadService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class StateMgr implements SessionStateManager, StateChangeEventListener {
	/** used for allowing single thread access to data */
	private SessionLock sessionLock;

	/** Keep track of the session name */
	private String sessionName;

	/** The copy rules that the state manager is using */
	private CopyRules copyRules;
	
	/** Keeps track of all the state session data */
	protected ChangeRecordingSessionData sessionData;
	
	/** Helper class to build various session info objects */
	private SessionInfoBuilder infoBuilder;
	
	/** Array of sites for this session */
	private SessionSite[] sessionSites;
	
	/** for posting session info events */
	private StateMgrEventPoster<? extends SessionInfo> sessionInfoPoster;
	
	/** for posting session overview event */
	private StateMgrSessionOverviewEventPoster sessionOverviewPoster = new StateMgrSessionOverviewEventPoster(this);
	
	private Set<String> runningActionList = Collections.synchronizedSet(new HashSet<String>());
	/** Poller for GM joined state */
	public GMJoinedPolling gmJoinedPoller = null;
	
	/** Poller for GM removed state */
	public GMRemovedPolling gmRemovedPoller = null;
	
	/** Sequence wrappers keyed on sequence name */
	private Hashtable<String, SequenceWrapper> sequences = new Hashtable<String, SequenceWrapper>();
	private AtomicBoolean purgingConfig = new AtomicBoolean(false);
	
	/** Thread pool for event processing */
	private static ThreadService eventThreadPool;
	static {
		// Static, so this pool is shared by every session's state manager.
		eventThreadPool = ThreadService.getThreadService("CSMSRV", RMLog.log);
	}
	
	public static int MAX_PROCESS_EVENT_RETRIES = 500;
	
	private Set<String> disconnectedBoxes = Collections.synchronizedSet(new HashSet<String>());
	private Set<String> disconnectedRolePairs = Collections.synchronizedSet(new HashSet<String>());
	
	private Hashtable<String, StatusMessage> statusMessages = new Hashtable<String, StatusMessage>();
	
	private ArrayList<ProgressMonitor> progressMonitors = new ArrayList<ProgressMonitor>();
	
	private Hashtable< String, ProgressCalculator > calculators = new Hashtable< String, ProgressCalculator >();
	
	/** The last event that was processed */
	private LastProcessedEvent lastProcessedEvent = new LastProcessedEvent();
	
	/** A list of swap engines keyed on sequence name */
	private Hashtable<String, SwapEngine> swapEngines = new Hashtable<String, SwapEngine>();
	
	/** Kinds of copy set count change */
	public static final int NO_NUM_CHANGE = 0;
	public static final int COPYSET_ADD_CHANGE = 1;
	public static final int COPYSET_REMOVE_CHANGE = 2;
	
	private final ExecutorService changePairStatesExec = Executors.newCachedThreadPool();
	
	private final Object changeSessionStateLock = new Object();
	
	/**
	 * Enum constants are single JVM-wide instances. The start time and command name set on a
	 * constant are shared by every user of that constant, across all sessions, and the last setter
	 * wins.
	 */
	public enum Command {
		CREATE_COPYSET, DESTROY_COPYSET, RUN_COMMAND;
		
		private long starttime = 0L;
		private String cmdName = null;
		
		public void setStartTime() { starttime = System.currentTimeMillis(); }
		
		public long getStartTime() { return starttime; }
		
		public void setCmdName(String cmdName) { this.cmdName = cmdName; }
		
		public String getCmdName() {
			// Never returns null, which keeps callers that concatenate the name free of the text
			// "null".
			if( cmdName == null ) return "";
			return cmdName;
		}		
	}
	
	/**
	 * A set of enum constants, so it holds at most one entry per command kind at a time.
	 */
	private final Set<Command> runningCommands = Collections.synchronizedSet(new HashSet<Command>());
	
	/** Whether hardened freeze data has been loaded */
	private boolean hardenedFreezeLoaded = false;
	
	/** Master Eventhandler workthread for unexpected suspend events */
	private EventHandler unexpectedSuspendWorkThrd = null;
	
	/** Options that are removed from the session's rule options. */
	private static List<String> deprecatedSessionOptions = Arrays.asList(new String[]{"OPENSWAP"});
	
	/**
	 * This constructor is called when creating a new session
	 * @param sessionName
	 * @param copyRules
	 * @param description
	 * @param productionRole
	 */
	public StateMgr(String sessionName, CopyRules copyRules, String description, String productionRole) {
		// Deprecated options are filtered out before the rules are stored or handed to init, so
		// they never reach the sequences or the saved rules. A new session starts with a copy set
		// count of 0, which is the value of NO_NUM_CHANGE.
		final String METHOD = "constructor(new)";
		Log.keyEntry(this, METHOD, copyRules.getName() + " " + sessionName + " " + description, sessionName);
		
		SessionData data = new SessionData(sessionName, description, productionRole);
		// clean user provided rules before they are used or saved.
		copyRules.setOptions(CopyRulesHelper.getFilteredRuleOptions(copyRules.getOptions(), deprecatedSessionOptions));
		this.copyRules = copyRules;
		
		init(data, NO_NUM_CHANGE);
		
		exit(this, METHOD);
	}

	/**
	 * Creates a state manager for an existing session.
	 * @param session the stored session
	 */
	public StateMgr(SessionLocal session) {
		final String METHOD = "StateMgr(SessionLocal)";
		Log.keyEntry(this, METHOD, session.getSessionName(), session.getSessionName());
		
		SessionData data = new SessionData(session);
		// The copyRules field must be set before init, because init builds a wrapper and progress
		// reporting for every sequence in these rules.
		copyRules = migrateCopyRulesIfNeeded(session);
		int copysetCount = findNumCopysetsInSession(session.getSessionName());
		
		init(data, copysetCount);
		
		exit(this, METHOD);
	}


	/**
	 * sessionData has to exist before the sequence loop, which reads the production role from it.
	 * Session sites are built before infoBuilder, and infoBuilder is created last, once the other
	 * fields are filled in.
	 */
	protected void init(SessionData session, int copysetCount) {
		final String METHOD = "init";
		sessionName = session.getName();
		sessionLock = new SessionLock(sessionName);
		
		SessionData data = new SessionData(session);
		data.setCopySetCount(copysetCount);
		sessionData = new ChangeRecordingSessionData(data);
		sessionInfoPoster = createSessionInfoEventPoster();
		
		for( Sequence sequence : copyRules.getSequences().values())  {
			SequenceWrapper seqWrapper = new SequenceWrapper(sequence,sessionName, sessionData.getProductionRole(), copysetCount);
			sequences.put(sequence.getName(), seqWrapper);
			setupProgressReporting(sequence);
		}
		
		// Map the intended copy mode to the corresponding IOS load state
		mapModeToIOSLoadState();
		sessionData.setHyperswapStatus(getSessionIOSStatus());
		
		State sessState = getCopyRules().getState(getState(), getProductionRole());
		String stateDescription = "No Description Provided";
		// Falls back to the placeholder description when the rules have no entry for the current
		// state and role.
		if (sessState != null){
			stateDescription = sessState.getDescription();
		}
		SessionChangeEventLog.logSessionChange(getClass().getName(),"init",sessionName,getState(),getProductionRole(),"startup",stateDescription);
		
		//Initialize the session sites
		buildSessionSites();
		
		infoBuilder = new SessionInfoBuilder(this);
	}
	
    public void updateSequenceProgress(String sequenceName) {
    	final String METHOD = "updateSequenceProgress";
        entry(this, METHOD, sequenceName);

        // The lock is the sequences table itself. An unknown sequence name is ignored.
        synchronized (sequences) {
            SequenceWrapper sw = sequences.get(sequenceName);
            if (sw != null) {
                sw.recalculate();
            }
        }

        exit(this, METHOD);
    }

	protected StateMgrEventPoster<? extends SessionInfo> createSessionInfoEventPoster() {
		return new StateMgrSessionInfoEventPoster(this);
	}
	
	/**
	 * Checks to see if updates need to be applied to the current copy rules
	 * @param session
	 * @return the new copy rules
	 */
	protected CopyRules migrateCopyRulesIfNeeded(SessionLocal session) {
		// Options already stored with the session keep their values. Only option names missing
		// from the stored rules are taken from the current rule definition. The merged set is then
		// migrated and stripped of deprecated options, and the stored starting production role is
		// kept. If no current definition exists, or anything throws before the swap, the stored
		// rules are returned unchanged.
		final String METHOD = "migrateCopyRules";
		CopyRules rules = session.getCopyRules();
		
		try {
			CopyRules rs = CopyRulesHelper.getCopyRules(rules.getShortName());
			
			if (rs != null) {
				trace( this, METHOD , "new rules found...updating old rules with new");
				
				/**
				 * We add any new options to the copy rules defined when the session was created
				 */
				Hashtable<String, Options> optionsToSet = new Hashtable<String, Options>(rules.getOptions());
				trace( this, METHOD , "adding any new options");
				Hashtable<String, Options> newOptions = rs.getOptions();
				Enumeration<String> optionkeys = newOptions.keys();
				while (optionkeys.hasMoreElements()){
					String optionName = optionkeys.nextElement();
					if (!optionsToSet.containsKey(optionName)){
						trace( this, METHOD , "new option " + optionName + " found...adding option");
						optionsToSet.put(optionName, newOptions.get(optionName));
					}
				}
				
				// Migrate the options to their current form if required
				Hashtable<String, Options> migratedOptionsToSet = CopyRulesHelper.migrateOptions(optionsToSet);
                // clean user provided rules before they are used or saved.
		        rs.setOptions(CopyRulesHelper.getFilteredRuleOptions(migratedOptionsToSet, deprecatedSessionOptions));
		        rs.setStartingProductionRole(rules.getStartingProductionRole());
				rules = rs;
				
				// This persists the merged rules and also assigns the copyRules field. The
				// constructor then assigns the same object again.
				changeSessionCopyRules(session.getSessionName(), rules);
			}
		} catch (Exception e) {
			Log.exception(this, "migrateCopyRules: error creating updated rules", e);
		}
		
		return rules;
	}

	/*
	 * Start the startup handler for this session.
	 */
	public void startStartupHandler() {
		try {
			// The handler is created only for the work done in its constructor. A failure is
			// logged and does not stop the caller.
			new StartupHandler(sessionName);
		} catch (Exception sthe) {
			RMLog.log.exception(this, "exception creating startuphandler for session " + sessionName, sthe);
		}
	}

	protected SessionDBCmdHandler getSessionDBCmdHandler() {
		return new SessionDBCmdHandler();
	}
	
	protected SessionMgr getSessionMgr() {
		return CSM.getCSM().getSessionManager();
	}
	
	public static StateMgr getStateMgr(String sessionName) {
		return CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
	}
	
	public static StateMgr getStateMgrWithChecking(String sessionName) throws SessionNoLongerExistsException {
		// The result is ignored, so during a restart this can still return null for a session that
		// is not yet loaded.
		sessionExists(sessionName);
		return CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
	}
	
	/**
	 * Return true if session manager is currently in the process of restarting
	 * @return
	 */
	private static boolean isSessionManagerRestarting() {
		return CSM.getCSM().getSessionManager().isSessionRestarting();
	}
	
	/**
	 * Returns false, rather than throwing, when the session is missing while the session manager
	 * is restarting. It throws when the session is missing otherwise, and returns true when the
	 * session is found.
	 */
	private static boolean sessionExists(String sessionName) throws SessionNoLongerExistsException {
		StateMgr sm = StateMgr.getStateMgr(sessionName);
		if (sm == null)  {
			if( isSessionManagerRestarting())  {
				// the session mgr is restarting, so treat this as if the session
				//  hasn't completed initialization
				RMLog.log.exit("ProcessorHelper","getLock", "the session passed in is not on the statemgr session list...might still be initializing");
				return false;
			}
			else {
				RMLog.log.exit("ProcessorHelper","getLock", "the session wasn't found in the session list and the server is not restarting");
				throw new SessionNoLongerExistsException();
			}
		}
		return sm != null;
	}
	
	protected void setupProgressReporting(Sequence sequence) {
		RMLog.log.entry(getClass().getName(), "setupProgressReporting(Sequence)", "" + sequence );
		if( sequence == null )  {
			RMLog.log.exit(getClass().getName(), "setupProgressReporting(Sequence)", "Sequence is null");
			return;
		}
		
		ProgressMonitor monitor = null;
		// Sequences that ignore out-of-sync counts get neither a monitor nor a calculator. GM and
		// GMTurbo get a calculator but no monitor, and unrecognised types get nothing.
		if( !sequence.isIgnoreOOS() )  {
			if( "MM".equals(sequence.getInternalSeqType()) || "GC".equals(sequence.getInternalSeqType())
					|| "HSIB".equals(sequence.getInternalSeqType()) || "GMSVC".equals(sequence.getInternalSeqType())
					|| "GMXIV".equals(sequence.getInternalSeqType()) ) {
				monitor = new RemoteCopyProgressMonitor(sessionName, sequence.getName() );
				ProgressCalculator pc;
				if( "Global Mirror Failover/Failback w/ Change Volumes".equals(copyRules.getName())){
					pc = new GMProgressCalculator(this, sequence.getName());
				} else {
					pc = new RemoteCopyProgressCalculator(this, sequence.getName());
				}
				
				// Keyed on the sequence name, so a later sequence with the same name replaces the
				// earlier calculator.
				calculators.put(sequence.getName(), pc);
			} else if ("FC".equals(sequence.getInternalSeqType())) {
				monitor = new FlashCopyProgressMonitor( sessionName, sequence.getName() );
				calculators.put(sequence.getName(), new FlashCopyProgressCalculator(this, sequence.getName()) );
			} else if ("GM".equals(sequence.getInternalSeqType()) || "GMTurbo".equals(sequence.getInternalSeqType())) {
				calculators.put(sequence.getName(), new GMProgressCalculator(this, sequence.getName()));
			}
		}
		
		if( monitor != null )  {
			// progressMonitors is a plain ArrayList, so additions are made under its own monitor.
			synchronized(progressMonitors) {
				progressMonitors.add(monitor);
			}
		}
		
		RMLog.log.exit( getClass().getName(), "setupProgressReporting(Sequence)");
	}
	
	/**
	 * Returns a progress calculator based on the name of the sequence
	 * @param sequenceName the name of the sequence
	 * @return
	 */
	public ProgressCalculator getProgressCalculator(String sequenceName) {
		// Hashtable.get throws on a null key, so a null name is answered with null here.
		if( sequenceName == null ) return null;
		return calculators.get(sequenceName);
	}
  
	/**
	 * Updates information related to the number of copy sets in the session.
	 */
	public void numCopysetsUpdated()  {
		final String METHOD = "numCopysetsUpdated()";
		entry(this, "numCopysetsUpdated", getSessionName());
		
		// Iterate through all the sequences, update the retry load
		for( Sequence sequence : getCopyRules().getSequences().values() )  {
			// Only hyperswappable sequences have their retry load updated. After that, info is
			// refreshed for every sequence.
			if( sequence.isHyperswapable() )  {
				CSM.getZoshm().updateRetryLoad(getSessionName(), sequence.getName());
			}
		}
		updateStateMgrInformation(true,true);
		
		RMLog.log.exit(this, METHOD);		
	}
	
	/**
	 * Change session state and update info
	 * @param state - state to which to change
	 */
	public void changeSessionStateAndUpdateInfo(String state, String operationOrEventName)  {
		RMLog.log.entry( this, "changeSessionStateAndUpdateInfo(String, boolean)", getSessionName() + ":" + state);
		changeSessionStateAndUpdateInfo(state, false, operationOrEventName);
		RMLog.log.exit( this, "changeSessionStateAndUpdateInfo(String, boolean)");
	}
	
	/**
	 * Change session state and update info
	 * @param state - state to which to change
	 * @param forceEvents - if true events are thrown even without a change
	 */
	public void changeSessionStateAndUpdateInfo( String state, boolean forceEvents, String operationOrEventName )  {
		RMLog.log.entry( this, "changeSessionStateAndUpdateInfo(String, boolean, boolean)", state + " " + forceEvents );
		
		// Forced events are only passed on to the update when the state really changed.
		boolean stateModified = changeSessionState(state, false, operationOrEventName);
		
		if(stateModified)
		{
			forceEvents = true;
		}
		
		boolean performedNotify = updateStateMgrInformation(false,forceEvents);
		
		// Between the update and this fallback, every call posts session info and overview events.
		if( !performedNotify )  {
			// the update did not notify listeners, so notify them here
			throwSessionInfoEvent();
			throwSessionOverviewEvent();
		}
		
		RMLog.log.exit( this, "changeSessionStateAndUpdateInfo(String, boolean, boolean)");
	}
	
	
	/**
	 * This operation updates the copy rules for the session
	 * @param rules - complete set of rules that make up the session
	 */
	public void changeSessionCopyRules( CopyRules rules )  {
		changeSessionCopyRules(sessionName, rules);
	}
	
	/**
	 * This operation updates the copy rules for the given session
	 * @param sesName - name of the session
	 * @param rules - complete set of rules that make up the session
	 */
	protected void changeSessionCopyRules(String sesName, CopyRules rules) {
		// The in-memory rules change before the database write and stay changed even if that write
		// fails, because the failure is only logged.
		final String METHOD = "changeSessionCopyRules";
		entry(this, METHOD);
		
		copyRules = rules;
		
		SessionDBCmdHandler dbh = null;
		try  {
			dbh = getSessionDBCmdHandler();
			dbh.updateSessionCopyRules(sesName, rules);
		} catch (CSMDBException e1) {
			Log.exception(this, "changeSessionCopyRules: exception modifying rules", e1);
		} finally {
			if (dbh != null) {
				try {
					dbh.close();
				} catch (CSMDBException e2) {
					Log.exception(this, "changeSessionCopyRules: exception closing connection", e2);
				}
			}
		}
		
		exit(this, METHOD);
	}
	
	/**
	 * This operation updates the start role for the current CopyRules
	 * @param newStartRole String representation of the new start role
	 */
	public void changeSessionStartRole(String newStartRole) {
		// The current start role is captured before any change, so the last known start role
		// always becomes the previous start role. Choosing the last known role swaps the two. For
		// example, start H1 with last known H2 gives start H2 with last known H1. The rules object
		// is modified in place and then saved.
		final String METHOD = "changeSessionStartRole";
		entry(this, METHOD, newStartRole);
		
		CopyRules rules = getCopyRules();
		String currentStartRole = rules.getStartingProductionRole();
		
		if (SessionStartRoleChangeAction.LAST_KNOWN_START_ROLE.equals(newStartRole)) {
			
			// Set the start role to the Last Known Start Role
			String lastKnownStartRole = rules.getLastKnownStartRole();
			trace(this, METHOD, "setting session start role to last known start role " + lastKnownStartRole);
			rules.setStartingProductionRole(lastKnownStartRole);
			
		} else {
			
			trace(this, METHOD, "Setting session start role to new role " + newStartRole);
			rules.setStartingProductionRole(newStartRole);
		}
		
		// Set the last known start role to the current start role
		rules.setLastKnownStartRole(currentStartRole);
		
		changeSessionCopyRules(rules);

		exit(this, METHOD);
	}
	
	protected static class StateChangeEventWrapper {
		private DriverLocal driver;
		private StateChangeEvent stateChangeEvent;
		public StateChangeEventWrapper(DriverLocal driver, StateChangeEvent stateChangeEvent) {
			this.driver = driver;
			this.stateChangeEvent = stateChangeEvent;
		}
		
		public DriverLocal getDriver() {
			return driver;
		}
		
		public StateChangeEvent getStateChangeEvent() {
			return stateChangeEvent;
		}
	}
	
	@Override
	public void stateChangeEvent(DriverLocal driver, StateChangeEvent driverEvent) {
		final String METHOD = "stateChangeEvent";
		entry(this, METHOD);

		if (driverEvent.getEventName() != null ) {
			// Unexpected suspends are processed on the calling thread, so the caller does not
			// continue until they are handled. Every other named event gets its own EventHandler
			// thread and this method does not wait for it. A session lock conflict is only logged.
			if( "UNEXPECTED Suspend".equals(driverEvent.getEventName())) {
				// Unexpected suspends are processed on this thread
				trace(this, METHOD, "Special case: UNEXPECTED_SUSPEND");
				try {
					processEvent(null, driver, driverEvent, false);//Call with targetPair set to 'null'
				} catch (SessionLockExistsException e) {
					Log.exception(this, METHOD, e);
				}
			} else {
				// Create an EventHandler thread for this EventType and go
				new EventHandler(null, driver, driverEvent, false).start();
			}
		}
		
		// This check is independent of the event name, so pair info is refreshed even when the
		// name is null.
		if (driverEvent.isAnyChange())  {
			trace(this, METHOD, "pair info has changed");
			
			// block until the session lock is cleared before updating
			sessionLock.waitUntilUnlocked();
			
			updateStateMgrInformation(false,false);
		}
		
		exit(this, METHOD);
	}

	@Override
	public void changePairStates(Collection<PairEvent> pairEvents) {
		final String METHOD = "changePairStates";
		entry(this, METHOD);
		
		// A null collection is logged as -1 events.
		trace(this, METHOD, "Processing " + ((pairEvents == null) ? -1 : pairEvents.size()) + " events...");
		
		try  {
			EventByDriverMap driverToPairMap = new EventByDriverMap(pairEvents);
			// No drivers to dispatch to, so nothing runs and nothing is waited on.
			if( driverToPairMap.isEmpty() )  {
				exit(this, METHOD, "driverToPairMap is empty.");
				return;
			}
			
			// Events are grouped by driver. With two or more drivers, each group runs in parallel
			// on the cached pool and this thread waits for all of them. A single driver runs on
			// the calling thread with no hand-off. In both cases the method returns only after the
			// drivers are done.
			if( driverToPairMap.size() > 1 )  {
				Collection<RunChangePairStates> runChangePairStates = new ArrayList<RunChangePairStates>(driverToPairMap.size());
				final Object notifier = new Object();
				for( Map.Entry<DriverLocal, Collection<PairEvent>> entry : driverToPairMap)  {
					DriverLocal driver = entry.getKey();
					Collection<PairEvent> events = entry.getValue();
					
					trace(this, METHOD, "dispatching " + events.size() + " events to driver " + 
									 driver.getSessionName() + "." + driver.getSequenceName() + "(" + driver.getDriverName() + ")");
					RunChangePairStates rcps = new RunChangePairStates(events, this, driver, notifier);
					runChangePairStates.add(rcps);
					changePairStatesExec.execute(rcps);
				}
				
				// now wait until all threads have finished
				waitForAllRunChangePairStatesToFinish(runChangePairStates, notifier);
			} else {
				// just run it on this thread since only one
				for( Map.Entry<DriverLocal, Collection<PairEvent>> entry : driverToPairMap)  {
					DriverLocal driver = entry.getKey();
					Collection<PairEvent> events = entry.getValue();
					
					DriverControl control = driver.getCgInfo();
					trace(this, METHOD, "dispatching " + events.size() + " events to driver - non threaded " + 
									 driver.getSessionName() + "." + driver.getSequenceName() + "(" + driver.getDriverName() + ")");
					control.changePairStates(events, this);
				}
			}
			
		} catch (Exception e) {
			// Failures from any driver are logged here and are not passed to the caller.
			Log.exception( this, METHOD, e);
		}
		
		exit(this, METHOD);
	}

	/**
	 * A simple method that won't return until all the RunChangePairState threads have
	 * completed running.
	 * @param runChangePairStates
	 */
	private void waitForAllRunChangePairStatesToFinish(
			Collection<RunChangePairStates> runChangePairStates, Object notifier) {
		// All tasks share one notifier, so any single completion wakes this thread. The loop
		// rechecks every task before waiting again. If interrupted, it returns at once even though
		// some drivers may still be running.
		final String METHOD_NAME = "waitForAllRunChangePairStatesToFinish";
		
		boolean allFinished = false;
		while( !allFinished )  {
			synchronized( notifier )  {
				allFinished = true;
				for( RunChangePairStates rcps : runChangePairStates )  {
					if( !rcps.isFinished() )  {
						allFinished = false;
						break;
					}
				}
				
				if( allFinished ) return;
				
				try {
					notifier.wait();
				} catch (InterruptedException ie) {
					Log.exception(this, METHOD_NAME, ie);
					return;
				}
			}
		}
	}

	/**
	 * One task per driver for changePairStates. The finished flag is set before notifyAll is
	 * called under the notifier lock, and the waiter checks the flag while holding that same lock.
	 * A completion that happens between the waiter's check and its wait() therefore cannot be
	 * lost.
	 */
	private static class RunChangePairStates implements Runnable  {
		private volatile boolean finished = false;
		private final Collection<PairEvent> events;
		private final StateMgr stateMgr;
		private final DriverLocal driver;
		private final Object notifier;
		private RunChangePairStates(final Collection<PairEvent> events, final StateMgr stateMgr, final DriverLocal driver, Object notifier)  {
			this.events = events;
			this.stateMgr = stateMgr;
			this.driver = driver;
			this.notifier = notifier;
		}
		@Override
		public void run() {
			final String METHOD = "run";
			
			try  {
				DriverControl control = driver.getCgInfo();
				control.changePairStates(events, stateMgr);
			} catch (Exception e) {
				Log.exception(this, METHOD, e);
			} finally {
				// This is set in finally so that a driver that throws still counts as done.
				// Without it, waitForAllRunChangePairStatesToFinish would block forever.
				finished = true;
				synchronized( notifier )  {
					notifier.notifyAll();
				}
			}
		}
		
		private boolean isFinished()  {
			return finished;
		}
	}
} // end class
