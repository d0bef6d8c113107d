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
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.session.events.NoUpdateNeededEvent;
import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.license.LicenseChecker;
import com.ibm.csm.server.session.ProcessorHelper;
import com.ibm.csm.server.session.polling.AutoBackupMonitor;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.communication.SessionRPOAlertEvent;
import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.status.OpenswapDisabledMessage;
import com.ibm.csm.common.policy.status.RPOSevereThresholdStatusMessage;
import com.ibm.csm.common.policy.status.RPOWarningThresholdStatusMessage;
import com.ibm.csm.common.policy.status.RpoLaggingMessage;
import com.ibm.csm.common.policy.status.WaitingForInitialCopyStatusMessage;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.results.query.AvailableCmds;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.SessionAttributes;
import com.ibm.csm.common.results.query.XIVSequenceSpecifics;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import java.util.Date;
import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.policy.status.StatusMessageFactory;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.common.results.query.SnapshotInfo;
import com.ibm.csm.server.openswap.OpenSwapSequenceEngine;
import com.ibm.csm.server.session.HyperswapSequenceEngine;
import com.ibm.csm.server.session.NonApplicableSequenceEngine;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.common.policy.SequenceOptions;
import com.ibm.csm.common.policy.actions.ThreadAction;
import com.ibm.csm.server.db.BackupManager;
import com.ibm.csm.server.session.OpenswapHelper;
import com.ibm.csm.util.thread.WorkerThread;
import java.util.Iterator;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.policy.Event;
import com.ibm.csm.common.policy.SessionStateChangeEvent;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.status.WaitingForRolePairStateStatusMessage;
import com.ibm.csm.server.session.OperationResult;
import com.ibm.csm.server.session.RMOperationFatalException;
import com.ibm.csm.server.session.driver.SVCMMDriver;
import com.ibm.csm.server.session.events.FRRCompleteEvent;
import com.ibm.csm.common.options.RPOSevereLevelThresholdOption;
import com.ibm.csm.common.options.RPOWarningLevelThresholdOption;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.common.progress.DataExposure;
import com.ibm.csm.common.progress.SVCDataExposure;
import com.ibm.csm.server.db.objects.SiteLocation;
import java.util.concurrent.TimeUnit;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.policy.rules.MMRules;
import com.ibm.csm.common.policy.rules.MT_MM_GMPracticeRules;
import com.ibm.csm.common.policy.rules.MT_MM_GMRules;
import com.ibm.csm.common.policy.rules.MT_MM_GM_Site3GMRules;
import com.ibm.csm.common.policy.rules.MT_MM_MMRules;
import com.ibm.csm.server.session.driver.ESSGMDriver;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.options.ESSFCOptions;
import com.ibm.csm.common.policy.FailOverQueryAction;
import com.ibm.csm.common.policy.QueryAction;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.server.session.driver.ESSFCDriver;
import java.util.HashMap;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.policy.flags.NoUserDefinedCGName;
import com.ibm.csm.common.policy.flags.UserDefinedAlphaNumCGName;
import com.ibm.csm.common.policy.flags.UserDefinedCGNameValidator;
import com.ibm.csm.common.policy.flags.UserDefinedHexCGName;
import com.ibm.csm.common.policy.status.MultiTargetFailedOverStatusMessage;

/**
 * State Manager for a session.
 * The state manager could be responsible for a single-tgt based session or a multi-tgt based session.
 */
public class StateMgr implements SessionStateManager, StateChangeEventListener {
	/** used for allowing single thread access to data */
	private SessionLock sessionLock;
    /**
     * name of the session.
     */
    private String sessionName = null;

	/** The copy rules that the state manager is using */
	private CopyRules copyRules;
	
	/** Keeps track of all the state session data */
	protected ChangeRecordingSessionData sessionData;
	
	/** Helper class to build various session info objects */
	private SessionInfoBuilder infoBuilder;
	
	/** Array of sites for this session */
	private SessionSite[] sessionSites;

    // For triggering refreshes of this sessions's information
    private StateMgrEventPoster<? extends SessionInfo> sessionInfoPoster;

    // For triggering refreshes of this sessions's session overview
    private StateMgrSessionOverviewEventPoster sessionOverviewPoster = new StateMgrSessionOverviewEventPoster(this);
    
    // Action support
    private Set<String> runningActionList = Collections.synchronizedSet(new HashSet<String>());

    // Poller used for sessions to check periodically
    // that a pre-configured sequence has joined the session
    public GMJoinedPolling gmJoinedPoller = null;
    // Poller used for sessions to check periodically
    // when a sequence has been removed from a session
    public GMRemovedPolling gmRemovedPoller = null;

    /**
     * collection of sequences for which state manager keeps track.
     * The size is 1 in case StateMgr belongs to a single-tgt session.
     * However, if StateMgr for a multi-tgt session, size is >= 1.
     */
    private Hashtable<String,SequenceWrapper> sequences = new Hashtable<String,SequenceWrapper>();
	private AtomicBoolean purgingConfig = new AtomicBoolean(false);
	
	/** Thread pool for event processing */
	private static ThreadService eventThreadPool;
	static {
		// Static, so this pool is shared by every session's state manager.
		eventThreadPool = ThreadService.getThreadService("CSMSRV", RMLog.log);
	}
    /**
     * Public and not final, so the retry limit can be changed at runtime for every instance.
     */
    public static int MAX_PROCESS_EVENT_RETRIES = 500;
    
    /**
     * Box names reported as disconnected. The role pairs below are derived from these boxes
     * through the driver repository.
     */
    private Set<String> disconnectedBoxes = Collections.synchronizedSet( new HashSet<String>());
	/** List of roles with a disconnected pair , will be empty if none */
	private Set<String> disconnectedRolePairs = Collections.synchronizedSet(new HashSet<String>());

    /**
     * A map of messages that contain status about the session that need to be reported to the user
     */
    private Hashtable<String, StatusMessage> statusMessages = new Hashtable<String, StatusMessage>();

    /** A list of progress monitors that are associated with this session. */
    private ArrayList<ProgressMonitor> progressMonitors = new ArrayList<ProgressMonitor>();
	
	private Hashtable< String, ProgressCalculator > calculators = new Hashtable< String, ProgressCalculator >();

/**
 * This holds the last event acted on, and is used to suppress immediate duplicates. An empty
 * instance matches nothing that has been processed.
 */
private LastProcessedEvent lastProcessedEvent = new LastProcessedEvent();
	
	/** A list of swap engines keyed on sequence name */
	private Hashtable<String, SwapEngine> swapEngines = new Hashtable<String, SwapEngine>();
	
	/** Kinds of copy set count change */
	public static final int NO_NUM_CHANGE = 0;
	public static final int COPYSET_ADD_CHANGE = 1;
	public static final int COPYSET_REMOVE_CHANGE = 2;
	
	private final ExecutorService changePairStatesExec = Executors.newCachedThreadPool();


    /**
     * Lock guarding changes of the session state.
     */
    private final Object changeSessionStateLock = new Object();

    /**
     * Enum constants are single JVM-wide instances. The start time and command name stored here
     * are therefore shared by every StateMgr, not kept per session.
     */
    public static enum Command {
        CREATE_COPYSET,
        DESTROY_COPYSET,
        RUN_COMMAND;
        private long starttime = 0;
        private String cmdName = null;

        public void setStartTime() {
            this.starttime = System.currentTimeMillis();
        }

        public long getStartTime() {
            return this.starttime;
        }

        public void setCmdName(String cmdName) {
            this.cmdName = cmdName;
        }

        public String getCmdName() {
            // Returns an empty string until setCmdName has been called with a non-null name.
            if (this.cmdName == null) {
                return "";
            }

            return this.cmdName;
        }

    };
    /**
     * The set is wrapped for synchronized access because commands are added and removed by other
     * threads while updates read it.
     */
    private final Set<Command> runningCommands = Collections.synchronizedSet(new HashSet<Command>());
	
	/** Whether hardened freeze data has been loaded */
	private boolean hardenedFreezeLoaded = false;

	/**
	 * Holds the delayed "UNEXPECTED Suspend" handler that is waiting to run, or null when none is
	 * pending; start() and work() use it so only one such handler is scheduled at a time.
	 */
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

	
	public void changeConsistencyGroupState(DriverIdentifier driverID, ConsistencyGroupEvent cg) {
		RMLog.log.entry(this, "changeConsistencyGroupState");
		boolean lockheld = false;
		boolean updateNeeded = true;
		try {
			try {
				getSessionLock().lockSession();
				// Set only after lockSession returns, so the finally block never unlocks a lock
				// this call did not get.
				lockheld = true;
				
				DriverLocal driver = Repository.driver.findDriver(driverID);
				if (driver == null) {
					RMLog.log.trace(this, "changeConsistencyGroupState", "driver was null, must have been deleted.");
					// A missing driver returns through the finally, so the lock is released and
					// the state manager update below is skipped.
					return;
				} else {
				
					DriverControl control = driver.getCgInfo();
					RMLog.log.trace(this, "changeConsistencyGroupState", "invoke changeConsistencyGroupState on driver");
					StateChangeEvent driverEvent = control.changeConsistencyGroupState(cg);

					if (driverEvent instanceof NoUpdateNeededEvent) {
						updateNeeded = false;
						RMLog.log.trace(this, "changeConsistencyGroupState", 
								"driver indicated no changes were made so updatestatemgr call not needed");
					} else if (((driverEvent == null) || (driverEvent.getEventName() == null))) {
						RMLog.log.trace(this, "changeConsistencyGroupState", "No event to process from driver");
					} else {
						RMLog.log.trace(this, "changeConsistencyGroupState", "handle event from driver");
						if (driverEvent.isProcessNow()) {
							// Processed on this thread while the session lock is held; otherwise a
							// separate EventHandler thread is started and this method does not
							// wait for it.
							processEvent(null, driver, driverEvent, true);
						} else {
							EventHandler eh = new EventHandler(null, driver, driverEvent, true);
							eh.start();
						}
					}
				}
			} finally {
				if (lockheld) {
					getSessionLock().unlockSession();
				}
			}
			// Runs only after the session lock has been released.
			if (updateNeeded) {
				RMLog.log.trace(this, "changeConsistencyGroupState", "update state mgr info due to cg change");
				updateStateMgrInformation(false, false);
			}
		} catch (Exception e) {
			RMLog.log.exception(this, "exception updating pair state", e);
		}

		RMLog.log.exit(this, "changeConsistencyGroupState");
		return;
	}

	
	/**
	 * Allow for request to specify to always send state update messages
	 * @param checkCSCount - boolean
	 * @param forceEvents - boolean
	 * @return boolean
	 * 
	 */
	
	public boolean updateStateMgrInformation(boolean checkCSCount, boolean forceEvents) {		
		return updateStateMgrInformation(checkCSCount, null, forceEvents);
	}

    /**
     * All updates for this session are serialized on this monitor. Anything that must not
     * interleave with an update has to hold the same object.
     */
    public Object sessionUpdateStateMgrLockList = new Object();

	/**
	 * method to find number of copysets in session
	 * @param sessionName
	 * @return int
	 */
	protected int findNumCopysetsInSession(String sessionName) {
		int reply = 0;
		
		reply = SessionDBCmdHandler.findNumCopysetsInSession(sessionName);
		return reply;
		
	}
	
	/**
	 * get the reason for change in copysets
	 * @return int: 0 if the count is the same, 1 if it grew, 2 if it shrank
	 */
	protected int reasonForChangeInCopysets() {
		ChangeRecordingSessionData sessionData = getSessionData();
		// For example, 5 copysets now and 3 before gives 2, so the reason is 1.
		int difference = sessionData.getCopySetCount() - sessionData.getPrevious().getCopySetCount();
		int numChangedReason = 0;
		if (difference > 0) {
			numChangedReason = 1;
		} else if (difference < 0) {
			numChangedReason = 2;
		}
		return numChangedReason;
	}

    public boolean updateStateMgrInformation(boolean checkCSCount, PairLocal pair, boolean forceEvents) {

        final String METHOD = "updateStateMgrInformation";
        entry(this, METHOD, "session: " + sessionName + " checkCS: " + checkCSCount + " forceEvents: " + forceEvents);

        boolean info_change = false;
        boolean overview_change = false;
        boolean performedNotify = false;
        int i;
        int x;
        boolean numChanged = false;
        int numChangedReason = 0;

        // With no session name there is nothing to update. The method returns before any retry or
        // notification.
        if (sessionName == null) {
            return false;
        }

        if (forceEvents) {
            overview_change = true;
            info_change = true;
        }

        boolean continueUpdate = true;
        int numRetries = 0;
        // Each pass retries the whole update, up to MAX_PROCESS_EVENT_RETRIES attempts. Every
        // attempt after the first sleeps 2000 ms, so 500 attempts can wait 499 * 2 s = 998 s in
        // all. If every attempt ends in a continue, the loop runs out and the method returns
        // false, because performedNotify is only set on the pass that completes.
        while (continueUpdate && numRetries < MAX_PROCESS_EVENT_RETRIES) {
            if (numRetries > 0) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                RMLog.log.trace(this, METHOD, "processEvent couldn't run because someone has the lock...retry attempt number " + numRetries);
            }
            numRetries++;

            // Each continue inside this block leaves it and releases the monitor before the next
            // sleep. That lets another updater get in while this thread waits.
            synchronized (sessionUpdateStateMgrLockList) {
                RMLog.log.trace(this, METHOD, "no other thread updating state mgr for " + sessionName);

                // Copyset counts are refreshed when the caller asks for it, or when the session
                // has no hardware types yet.
                if (checkCSCount || (sessionData.getHardwareTypes().length == 0)) {
                    RMLog.log.trace(this, METHOD, "check copyset counts");
                    // refresh
                    numChanged = setNumCopysets(findNumCopysetsInSession(sessionName));
                    if (numChanged) {
                        autoBackupEventOccurredforSession(AutoBackupMonitor.BackupEvent.NUM_COPYSET_CHANGE);

                        // see if there are copysets that are new
                        numChangedReason = reasonForChangeInCopysets();

                        info_change = true;
                        overview_change = true;
                    }
                } else {
                    // An empty session is pushed back to Defined unless it is already there.
                    if ((getSessionData().getCopySetCount() == 0) && (!getState().equals("Defined"))) {
                        // change to defined
                        RMLog.log.trace(this, METHOD, "no more copysets in the session...reset state to Defined and seq directions");
                        changeSessionState("Defined", false, "No more copysets in the session");
                    }
                }

                // the overview event is always thrown
                overview_change = true;
                // A Prepared session drops back to Preparing when copysets changed, unless the
                // change was a removal (reason 2).
                if ((numChanged) && (getState().equals("Prepared")) && (numChangedReason != 2)) {
                    // change state to preparing
                    boolean sessstatemodified = changeSessionState("Preparing", false, "New copyset was added");
                    if (sessstatemodified) {
                        overview_change = true;
                        info_change = true;
                    }
                }

                // the session flags start out false and are set from the
                // sequences as they are processed below
                boolean sessionRecoverable = false;
                boolean sessionShadowing = false;
                boolean sessionErrors = false;
                boolean sessionWarnings = false;

                // The order matters, because the scan below stops at the first sequence whose
                // event runs an operation.
                ArrayList<Sequence> seqList = ProcessorHelper.orderSequences(this);

                SequenceWrapper seqInfo;
                String eventName;

                int numSeqAllDefined = 0;
                int numSeqAllSuspended = 0;
                int numSeqAllTargetAvailable = 0;
                int numSeqAllPrepared = 0;
                int numPPRCSeqShadowing = 0;
                int numSeqAllPreparing = 0;
                StringBuilder preparedSeqs = new StringBuilder();
                StringBuilder preparingSeqs = new StringBuilder();
                StringBuilder shadowingSeqs = new StringBuilder();
                StringBuilder suspendedSeqs = new StringBuilder();
                StringBuilder targetavailSeqs = new StringBuilder();

                RMLog.log.trace(this, METHOD, "state=" + getState() + " productionRole=" + getProductionRole());

                ArrayList<String> participatingSeqs = getCopyRules().getState(getState(), getProductionRole()).getParticipatingSeqs();

                RMLog.log.trace(this, METHOD, "synch on the sequences " + participatingSeqs.size());
                // Every sequence's progress is refreshed under the sequences lock before any
                // sequence is evaluated. This way all decisions in this pass see the same
                // snapshot.
                synchronized (sequences) {
                    for (i = 0; i < seqList.size(); i++) {
                        final Sequence seq = seqList.get(i);
                        updateSequenceProgress(seq.getName());
                    }
                }

                // The flag is cleared on every pass and set again only by a participating,
                // hyperswapable sequence with pairs in a hardware CG.
                hardenedFreezeLoaded = false;
                boolean runOpCalled = false;

                // If another event is being processed at the same time,
                // processEvent throws a SessionLockExistsException.
                for (i = 0; i < seqList.size(); i++) {
                    final Sequence seq = seqList.get(i);

                    try {
                        seqInfo = sequences.get(seq.getName());
                        trace(this, METHOD, "sequence: " + seqInfo.getSequenceName() + " isShadowing: " + seqInfo.isShadowing() + " baseCopyType: "
                                + seqInfo.getBaseCopyType());
                        trace(this, METHOD, "seqInfo: " + seqInfo.toString());
                        final PairStateCount[] pscArray = seqInfo.getPairStateCount();

                        // update the sequence...with 2 different states
                        // this could occur when a pair is directional and the
                        // pair starts suspended (copy first) and the second
                        // pair starts defined
                        boolean twoStatesOneDefinedOneSuspended = false;
                        boolean twoStatesOneDefinedOneTgtAvail = false;
                        boolean allPairsUnknown = false;

                        int useStateEntry = 0;
                        // Exactly two pair states are treated as one state only in two cases. For
                        // [Defined, Suspended], the Suspended entry is used as if every pair were
                        // Suspended. [Defined, Target Available] raises its own TGT AVAIL OR
                        // DEFINED event. Any other mix of two or more states falls into the
                        // hyperswap branch below.
                        if (pscArray.length == 2) {
                            boolean oneSuspended = false;
                            boolean oneDefined = false;
                            boolean oneTgtAvail = false;
                            int susEntry = 0;

                            for (x = 0; x < pscArray.length; x++) {
                                String pairState;
                                pairState = pscArray[x].getStateName();
                                if (pairState.equals("Defined")) {
                                    oneDefined = true;
                                } else if (pairState.equals("Suspended")) {
                                    oneSuspended = true;
                                    susEntry = x;
                                } else if (pairState.equals("Target Available")) {
                                    oneTgtAvail = true;
                                }
                            }
                            if ((oneSuspended) && (oneDefined)) {
                                RMLog.log.trace(this, METHOD, "two states...one defined, one suspended");
                                twoStatesOneDefinedOneSuspended = true;
                                useStateEntry = susEntry;
                            } else if ((oneTgtAvail) && (oneDefined)) {
                                RMLog.log.trace(this, METHOD, "two states...one defined, one target available");
                                twoStatesOneDefinedOneTgtAvail = true;
                            }
                        }

                        // A sequence counts as all Unknown only when its single state is Unknown.
                        // Such a sequence is kept out of the shadowing list.
                        if ((pscArray.length == 1) && ("Unknown".equals(pscArray[useStateEntry].getStateName()))) {
                            allPairsUnknown = true;
                        }

                        // Shadowing Metro Mirror or Global Copy sequences are joined with "/". For
                        // example, A and B give the later event "Sequences A/B SHADOWING".
                        if ((seqInfo.isShadowing()) && (!allPairsUnknown) && (isSequenceMMorGC(seqInfo))) {
                            if (numPPRCSeqShadowing > 0) {
                                shadowingSeqs.append("/");
                            }
                            shadowingSeqs.append(seqInfo.getSequenceName());
                            numPPRCSeqShadowing++;
                            trace(this, METHOD, "sequence " + seqInfo.getSequenceName() + " was shadowing  count is " + numPPRCSeqShadowing + " ["
                                    + shadowingSeqs.toString());
                        }

                        // This branch covers mixed pair states. The single-state path and the
                        // Defined plus Suspended case go to the else branch.
                        if ((pscArray.length != 1) && (!twoStatesOneDefinedOneSuspended)) {
                            if (twoStatesOneDefinedOneTgtAvail) {
                                eventName = "ALL " + seqInfo.getSequenceName() + " TGT AVAIL OR DEFINED";
                                ProcessEventResult per = processEvent(null, null, new StateChangeEvent(
                                        eventName), true);
                                // runOpCalled takes the result of the latest event only; it is not
                                // accumulated across events.
                                runOpCalled = per.isRunOperationCalled();
                                if (per.isNotify()) {
                                    overview_change = true;
                                    info_change = true;
                                }

                            } else {
                                // to handle both Hyperswap transitions...
                                if ((getState().equals("Suspended")) || (getState().equals("Prepared"))) {
                                    if (seqInfo.areAllCopyingButNotRecoverable()) {
                                        // all pairs in the session are shown as
                                        // not recoverable...this would execute
                                        // hyperswap NOT EXEC
                                        eventName = "ALL " + seqInfo.getSequenceName() + " COPYING BUT NOT RECOVERABLE";
                                        ProcessEventResult per = processEvent(null, null, new StateChangeEvent(
                                                eventName), true);
                                        runOpCalled = per.isRunOperationCalled();
                                        if (per.isNotify()) {
                                            overview_change = true;
                                            info_change = true;
                                        }

                                    } else if (seqInfo.areNotAllCopyingAndNotAllRecoverable()) {
                                        // if session is in suspended or
                                        // prepared and
                                        // some pairs copying and recoverable
                                        // and
                                        // some pairs are not copying and not
                                        // recoverable
                                        // this would execute hyperswap EXEC
                                        // command
                                        eventName = "HYPERSWAP SOME COPY SETS SUSPENDED OR DEFINED";
                                        ProcessEventResult per = processEvent(null, null, new StateChangeEvent(
                                                eventName), true);
                                        runOpCalled = per.isRunOperationCalled();
                                        if (per.isNotify()) {
                                            overview_change = true;
                                            info_change = true;
                                        }

                                    }
                                }
                            }
                        } else {

                            // All pairs of the sequence are in one state, so
                            // raise the "ALL <sequence><state>" event
                            String pairState;
                            pairState = pscArray[useStateEntry].getStateName();
                            // The sequence name and the pair state are joined with no space
                            // between them. For a sequence "H1" in "Suspended", the event is "ALL
                            // H1Suspended", and state rules must use that exact key.
                            eventName = "ALL " + seqInfo.getSequenceName() + pairState;

                            final StateChangeEvent event = new StateChangeEvent(eventName);
                            event.setSequenceName(seqInfo.getSequenceName());

                            ProcessEventResult per = processEvent(null, null, event, true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify()) {
                                overview_change = true;
                                info_change = true;
                            }

                            // don't count the number of sequences in each
                            // state, just see if all sequences are in this one
                            // single state
                            if (pairState.equals("Defined")) {
                                // Defined is counted for every sequence, participating or not,
                                // because the total is compared with all sequences in the copy
                                // rules.
                                numSeqAllDefined++;
                            } else if (pairState.equals("Suspended")) {
                                // Only care about the sequences which
                                // participate in the state
                                if (participatingSeqs.contains(seqInfo.getSequenceName())) {
                                    if (numSeqAllSuspended > 0) {
                                        suspendedSeqs.append("/");
                                    }
                                    // Only participating sequences count as Suspended, so a
                                    // suspended sequence outside the current state raises no
                                    // Suspended event.
                                    numSeqAllSuspended++;
                                    suspendedSeqs.append(seqInfo.getSequenceName());
                                }
                            } else if (pairState.equals("Prepared")) {
                                if (numSeqAllPrepared > 0) {
                                    preparedSeqs.append("/");
                                }
                                // Prepared and Preparing are counted for every sequence, whether
                                // or not it participates.
                                numSeqAllPrepared++;
                                preparedSeqs.append(seqInfo.getSequenceName());

                            } else if (pairState.equals("Preparing")) {
                                if (numSeqAllPreparing > 0) {
                                    preparingSeqs.append("/");
                                }
                                numSeqAllPreparing++;
                                preparingSeqs.append(seqInfo.getSequenceName());
                            } else if (pairState.equals("Target Available")) {
                                // only mm and gc sequences are counted as
                                // target available, and only those that
                                // participate in the current session state
                                if ((isSequenceMMorGC(seqInfo)) && (isSequenceParticipating(seqInfo.getSequenceName()))) {
                                    if (numSeqAllTargetAvailable > 0) {
                                        targetavailSeqs.append("/");
                                    }
                                    numSeqAllTargetAvailable++;
                                    targetavailSeqs.append(seqInfo.getSequenceName());

                                    // if any sequence in TGT available, the
                                    // session info needs to be refreshed
                                    if (getState().startsWith("Suspended")) {
                                        info_change = true;
                                    }
                                }
                            }
                        }

                        // if an operation was run, don't process anymore
                        // sequences
                        if (!runOpCalled) {
                            // session is only recoverable if the participating
                            // sequences are recoverable
                            if (seqInfo.isRecoverable() && participatingSeqs.contains(seqInfo.getSequenceName())) {
                                // Any single participating recoverable sequence makes the whole
                                // session recoverable.
                                sessionRecoverable = true;
                            }
                            if (seqInfo.isShadowing()) {
                                // Shadowing is taken from every sequence, not only the
                                // participating ones. It therefore also decides the ALL SEQUENCES
                                // NOT SHADOWING event.
                                sessionShadowing = true;
                            }
                            if (participatingSeqs.contains(seqInfo.getSequenceName())) {
                                if (seqInfo.hasWarnings()) {
                                    sessionWarnings = true;
                                }
                                if (seqInfo.hasErrors()) {
                                    sessionErrors = true;
                                }

                                // get errors if sequence isn't fully shadowing
                                // -- don't get errors if someone is actively
                                // issuing commands (like create_cs)
                                if (seqInfo.areSomeRemoteCopyPairsShadowingButNotAll(runningCommands.contains(Command.CREATE_COPYSET) || runningCommands.contains(Command.RUN_COMMAND))) {
                                    RMLog.log.trace(this, METHOD, "areSomeNonFCPairsShadowingButNotAll=true " + seqInfo.getSequenceName());
                                    sessionErrors = true;
                                }

                                // hardened freeze is loaded for a hyperswapable
                                // sequence with pairs in a hardware CG
                                if ((isZOSHardenedFreezeSet(seqInfo.getSequenceName()))
                                        && (getCopyRules().getSequence(seqInfo.getSequenceName()).isHyperswapable())
                                        && (seqInfo.areSomeInHardwareCG())) {
                                    hardenedFreezeLoaded = true;
                                }
                            }
                        } else {
                            // The first event that runs an operation stops the scan. Later
                            // sequences then add nothing to the session flags or counts, and the
                            // combined events and flag setters below are skipped.
                            break;
                        }
                    } catch (SessionLockExistsException slee) {
                        RMLog.log.exception(this, "can't process event as someone already has session lock...try again", slee);
                        // Only this sequence is skipped. Its counters and flags are not updated,
                        // and runOpCalled keeps the value from the previous sequence.
                        continue; // don't exit...nicely -- just process the next sequence
                    }
                }

                if (!runOpCalled) {
                    try {
                        RMLog.log.trace(this, METHOD, "numSeqsAllDefined: " + numSeqAllDefined);
                        RMLog.log.trace(this, METHOD, "numSeqAllPreparing: " + numSeqAllPreparing);
                        RMLog.log.trace(this, METHOD, "numSeqAllPrepared: " + numSeqAllPrepared);
                        RMLog.log.trace(this, METHOD, "numSeqAllSuspended: " + numSeqAllSuspended);
                        RMLog.log.trace(this, METHOD, "numSeqAllTargetAvailable: " + numSeqAllTargetAvailable + ":" + targetavailSeqs);

                        // see if I can move to Defined (all sequences are defined)
                        if (numSeqAllDefined == getCopyRules().getSequences().size()) {
                            RMLog.log.trace(this, METHOD, "all sequences are in a defined state");
                            final State currState = getCopyRules().getState(getState(), getProductionRole());
                            if ((currState != null) && (currState.isDoNotGoDefinedIfAllSeqDefined())) {
                                // do not change the state but continue
                                RMLog.log.exit(this, METHOD, "state " + getState() + " and production role " + getProductionRole()
                                        + " does not allow a transition to defined if all sequences are defined");

                            } else {
                                final boolean stateChanged = changeSessionState("Defined", false, "All sequences are defined");
                                if (stateChanged) {
                                    overview_change = true;
                                    info_change = true;
                                }
                            }
                        } else if (!sessionShadowing) {
                            // Reached only when not every sequence is Defined and no sequence is
                            // shadowing.
                            trace(this, METHOD, "all sequences have stopped shadowing but NOT all of them are defined.");
                            ProcessEventResult per = processEvent(null, null, new StateChangeEvent("ALL SEQUENCES NOT SHADOWING"), true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify()) {
                                overview_change = true;
                                info_change = true;
                            }
                        }

                        // A combined Suspended event needs at least two sequences, for example
                        // "Sequences A/B Suspended". A single suspended sequence was already
                        // handled by its own ALL event.
                        if ((!runOpCalled) && (numSeqAllSuspended > 1)) {
                            // there is more than 1 suspended set of sequences
                            RMLog.log.trace(this, METHOD, "more than one sequence is suspended");
                            eventName = "Sequences " + suspendedSeqs.toString() + " Suspended";
                            ProcessEventResult per = processEvent(null, null, new StateChangeEvent(eventName), true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify()) {
                                overview_change = true;
                                info_change = true;
                            }
                        }

                        if ((!runOpCalled) && (numSeqAllPrepared > 1)) {
                            RMLog.log.trace(this, METHOD, "more than one sequence is prepared");
                            eventName = "Sequences " + preparedSeqs.toString() + " Prepared";
                            ProcessEventResult per = processEvent(null, null, new StateChangeEvent(eventName), true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify()) {
                                overview_change = true;
                                info_change = true;
                            }

                        }

                        if ((!runOpCalled) && (numSeqAllPreparing > 1)) {
                            RMLog.log.trace(this, METHOD, "more than one sequence is preparing");
                            eventName = "Sequences " + preparingSeqs.toString() + " Preparing";
                            ProcessEventResult per = processEvent(null, null, new StateChangeEvent(eventName), true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify()) {
                                overview_change = true;
                                info_change = true;
                            }
                        }

                        trace(this, METHOD, "numPPRCSeqShadowing: " + numPPRCSeqShadowing);
                        // Unlike the other combined events, one shadowing sequence is enough here.
                        if ((!runOpCalled) && (numPPRCSeqShadowing >= 1)) {
                            RMLog.log.trace(this, METHOD, "one or more sequence(s) are shadowing");
                            eventName = "Sequences " + shadowingSeqs.toString() + " SHADOWING";
                            ProcessEventResult per = processEvent(null, null, new StateChangeEvent(eventName), true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify()) {
                                overview_change = true;
                                info_change = true;
                            }
                        }

                        // if this single event didn't cause a transition, see
                        // if there are any combinations
                        // No need to continue processing if event has occurred
                        // and exception has been thrown
                        if ((!runOpCalled) && (numSeqAllPrepared == 1) && (numSeqAllSuspended == 1)) {
                            RMLog.log.trace(this, METHOD, "One sequence suspended, one sequence Prepared");
                            eventName = "Sequences " + preparedSeqs.toString() + " Prepared" + "/" + "Sequences " + suspendedSeqs.toString() + " Suspended";
                            ProcessEventResult per = processEvent(null, null, new StateChangeEvent(eventName), true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify()) {
                                overview_change = true;
                                info_change = true;
                            }
                        }

                        // Exactly one Prepared and one Target Available sequence give, for
                        // example, "Sequences A Prepared/Sequences B Target Available".
                        if ((!runOpCalled) && (numSeqAllPrepared == 1) && (numSeqAllTargetAvailable == 1)) {
                            RMLog.log.trace(this, METHOD, "One sequence target available, one sequence Prepared");
                            eventName = "Sequences " + preparedSeqs.toString() + " Prepared" + "/" + "Sequences " + targetavailSeqs.toString()
                                    + " Target Available";
                            ProcessEventResult per = processEvent(null, null, new StateChangeEvent(eventName), true);
                            runOpCalled = per.isRunOperationCalled();
                            if (per.isNotify()) {
                                overview_change = true;
                                info_change = true;
                            }
                        }

                        // Set the recoverable state independently of other
                        // notification since we need to know if the session
                        // data is "recoverable"
                        if (!runOpCalled) {
                            // Recoverable is only written when no operation ran. Otherwise the
                            // value from before this pass is kept.
                            setRecoverable(sessionRecoverable);
                            RMLog.log.trace(this, METHOD, "session isrecoverable changed to " + sessionRecoverable);
                        }

                    } catch (SessionLockExistsException slee) {
                        RMLog.log.exception(this, "can't process event as someone already has session lock...try again", slee);
                        // This goes back to the retry loop and recomputes everything from the
                        // start. The copyset counts are refreshed again only under the same
                        // conditions as the first pass.
                        continue; // retry the whole update
                    }

                }

                // Copyset add and destroy events are raised even when an operation already ran
                // earlier in this pass.
                try {
                    // if number of copysets has changed, notify
                    if (numChanged) {
                        if (numChangedReason == 1) {
                            // see if new copysets have a reason for the state mgr to notify the state processor
                            processEvent(null, null, new StateChangeEvent("ADD_COPYSET"), true);
                        } else if (numChangedReason == 2) {
                            processEvent(null, null, new StateChangeEvent("DESTROY_COPYSET"), true);
                        }
                    }
                } catch (SessionLockExistsException slee) {
                    RMLog.log.exception(this, "can't process event as someone already has session lock...try again", slee);
                    continue; // retry the whole update
                }

                // See if the session's shadowing, errors, warnings and
                // status have changed.
                // If so, throw notification events from this state manager,
                // not from the overall state which may not cause the events
                // to be thrown. Skipped if an operation was run.
                if (!runOpCalled) {
                    // Each setter returns true only when its value actually changed. Only a change
                    // forces an overview event.
                    boolean changedShadowing = setShadowing(sessionShadowing);
                    if (changedShadowing) {
                        RMLog.log.trace(this, METHOD, "session isshadowing changed to " + sessionShadowing);
                        overview_change = true;
                    }
                    boolean changedException = setExceptionFound(sessionErrors);
                    if (changedException) {
                        RMLog.log.trace(this, METHOD, "session exceptionfound changed to " + sessionErrors);
                        overview_change = true;
                    }
                    boolean changedWarning = setWarningFound(sessionWarnings);
                    if (changedWarning) {
                        RMLog.log.trace(this, METHOD, "session warningfound changed to " + sessionWarnings);
                        overview_change = true;
                    }

                    // set status correctly but this doesn't directly cause the
                    // session to be "notified" of this event unless there is a
                    // change
                    boolean changedStatus = setStatus();
                    if (changedStatus) {
                        RMLog.log.trace(this, METHOD, "session status changed");
                        overview_change = true;
                        info_change = true;
                    }
                }

                RMLog.log.trace(this, METHOD, "throw appropriate events");
                // forceEvents is passed through, so callers that forced the update also force the
                // events they trigger.
                if (info_change) {
                    performedNotify = true;
                    throwSessionInfoEvent(forceEvents);
                }
                if (overview_change) {
                    performedNotify = true;
                    throwSessionOverviewEvent(forceEvents);
                }
                // Only a pass that reaches this point ends the retry loop.
                continueUpdate = false; // success in retries -- stop trying
            }
        }
        exit(this, METHOD, sessionName);
        return performedNotify;
    }

    protected boolean isLicenseInstalled() {
        // The copy rules name both the required feature license and the minimum feature version to
        // check.
        final FeatureLicense requiredLic = getCopyRules().getRequiredFeatureLicense();
        final int requiredVersion = getCopyRules().getRequiredFeatureVersion();
        return LicenseChecker.licenseCheck(requiredLic, requiredVersion);
    }

    /**
     * Get the set of commands that the user can currently execute.
     * <p>
     * In order to determine the available commands, the following logic is used . . .
     * <ol>
     * <li>Get the current session state and use it to find the corresponding state object.
     * <li>Loop through the set of user commands that are available for the current state.
     * <li>Skip commands that are not allowed when the session has no copysets.
     * <li>Process the command checks, if one of the checks identifies that the command is not available, then skip to
     * the next user command.
     * </ol>
     * 
     * @return - The set of commands that the user can currently execute.
     */
    public AvailableCmds getAvailableCommands() {
        String METHOD = "getAvailableCommands";

        // Read on every call, default false. It only gates the trace calls; the exit trace at the
        // end is always written.
        boolean debug = CSMConfiguration.get(
                "com.ibm.csm.server.session.statesmgr.StateMgr.getAvailableCommands.debug", false);
        if (debug) {
            entry(this, METHOD, "session: " + getSessionName());
        }

        // The result starts with no commands. It is returned as-is when no license is installed.
        AvailableCmds result = new AvailableCmds("IWNR1528I", new String[] { sessionName }, new Date());

        // Without a license no commands are available.
        if (!isLicenseInstalled()) {
            if (debug) {
                exit(this, METHOD, "No license to continue running.");
            }
            return result;
        }

        boolean noCopysets = false;
        if (getNumCopysets() == 0) {
            if (debug) {
                trace(this, METHOD, "no copysets in the session");
            }
            noCopysets = true;
        }

        CopyRules rules = getCopyRules();
        String state = getState();

        String prodRole = getProductionRole();

        if (debug) {
            trace(this, METHOD, "productionRole =  " + prodRole + ", state = " + state + " startingRole: "
                    + getCopyRules().getStartingProductionRole());
        }
        // The state definition is looked up by both the state name and the production role. The
        // same state name can have different commands per role.
        State ruleState = rules.getState(state, prodRole);

        // At this point, the set of user commands represents the entire set of commands that
        // can become active for the current state if the underlying device checks pass.
        if (ruleState == null) {
            Log.error(this, METHOD, "State '" + state + "' with production mode '" + prodRole + "' is not defined.");

            // The state rule for the specified state and production role cannot be found.
            result.setInserts(new String[] { sessionName, state, rules.getName() });
            // An undefined state yields no commands and an error key whose inserts are the
            // session, the state and the rule set name.
            result.setMsgKey("IWNR1529E");

            Log.message(this, METHOD, result);
            return result;
        }

        ArrayList<UserCommand> availableCommands = new ArrayList<UserCommand>();
        for (UserCommand command : ruleState.getUserCommands().values()) {
            if (debug) {
                trace(this, METHOD, "checking cmd: " + command.getName());
            }
            // determineUserCommand may return a different command or null. A null result drops the
            // command silently.
            command = determineUserCommand(command);
            if (debug) {
                trace(this, METHOD, "command = " + command);
            }
            if (command != null) {
                try {

                    // Check if the command can be executed if there are no copysets, if the command is listed as not
                    // allowed to be executed, then the command will be ignored.
                    if (debug) {
                        trace(this, METHOD, "isAllowedIfNoCopysets: " + command.isAllowedIfNoCopysets());
                    }
                    if (noCopysets && !command.isAllowedIfNoCopysets()) {
                        if (debug) {
                            trace(this, METHOD, "command " + command.getName()
                                    + " is not allowed when there are not copysets in the session");
                        }
                        continue;
                    }

                    // If there was not any command checks for this command, then we just add this to the list of
                    // available commands
                    int[] cmdchecks = command.getCmdChecks();
                    // A command with no checks only has to pass the no-copyset rule.
                    if (cmdchecks == null || cmdchecks.length == 0) {
                        availableCommands.add(command);
                        continue;
                    }

                    // Hardware types are fetched inside the try, so a failure here also makes the
                    // command available.
                    String[] hwTypes = getHwTypes();

                    boolean allowCmd = true;
                    Hashtable<String, Options> sessOptions = rules.getOptions();

                    // Checks run in list order and the loop stops at the first one that fails, so
                    // allowCmd is always true when a check starts. That is why cases 7 to 10 and
                    // the default may assign it outright without undoing an earlier rejection.
                    for (int check : cmdchecks) {

                        // Some checks also require ESS, DS8000 or DS6000 hardware in the session
                        boolean requireSharkvols = false;

                        switch (check) {

                        case 1: { // Not allowed for a single hardware type that is not SVC
                            // Only a session whose hardware is exactly one non-SVC type is
                            // rejected. Mixed hardware, or no hardware types at all, passes.
                            if (hwTypes.length == 1 && !SVCUtils.isSVCDeviceType(hwTypes[0])) {
                                allowCmd = false;
                            }
                            break;
                        }

                        case 2: { // Requires ESS, DS8000 or DS6000 hardware
                            requireSharkvols = true;
                            break;
                        }

                        case 3: {// Requires the freeze policy to be set
                            if (debug) {
                                trace(this, METHOD, "check for freeze and stop cmdcheck");
                            }
                            FreezePolicyOption fpr;
                            if (isMultiTargetMMRules()) {
                                // Multi-target Metro Mirror rules keep the freeze policy under the
                                // H1-H2 key. Other rules use the plain key.
                                fpr = (FreezePolicyOption) rules.getOptions().get("FREEZE_POLICYH1-H2");
                            } else {
                                fpr = (FreezePolicyOption) rules.getOptions().get("FREEZE_POLICY");
                            }

                            // A missing or unset freeze policy rejects the command. A set one
                            // still needs ESS, DS8000 or DS6000 hardware.
                            if (!(fpr != null && fpr.isSet())) {
                                allowCmd = false;
                            } else {
                                requireSharkvols = true;
                            }
                            break;
                        }
                        case 4: { // Not allowed if managed by Hyperswap

                            Options option;
                            if (isMultiTargetMMRules()) {
                                option = sessOptions.get("HYPERSWAP");
                            } else {
                                option = sessOptions.get("HYPERSWAP");
                            }

                            // Without a HYPERSWAP option the command passes. Only a set option
                            // rejects it.
                            if (option != null) {
                                HyperswapOptions hyperoption = (HyperswapOptions) option;
                                if (hyperoption.isSet()) {
                                    if (debug) {
                                        trace(this, METHOD, "Manage by Hyperswap is set so do not allow the command.");
                                    }
                                    allowCmd = false;
                                }
                            }
                            break;
                        }
                        case 5: {// Not allowed if an Openswap option exists and is not set

                            Options openswapOption = sessOptions.get("OPENSWAP");

                            // Only an OPENSWAP option that exists and is not set rejects the
                            // command. A session without the option passes.
                            if (openswapOption != null) {
                                OpenSwapOptions osoption = (OpenSwapOptions) openswapOption;
                                if (!osoption.isSet()) {
                                    if (debug) {
                                        trace(this, METHOD, "Manage by Openswap is set so allow the command.");
                                    }
                                    allowCmd = false;
                                }
                            }
                            break;
                        }
                        case 6: { // Requires the session to be recoverable
                            boolean recoverable = isRecoverable();
                            if (debug) {
                                trace(this, METHOD, "IF_RECOVERABLE check is active - " + recoverable);
                            }
                            if (!recoverable) {
                                allowCmd = false;
                            }
                            break;
                        }
                        case 7: { // Requires any Hyperswap sequence to have the command available and be connected

                            trace(this, METHOD, "In the HS_CMD_AVAIL case");

                            boolean anyAvailableAndConnected = false;
                            // At least one Hyperswap sequence must be available and connected. If
                            // findHSSequences returns no names, the command is rejected.
                            for (String hsSequence : ZOSHyperswapManager.findHSSequences(this)) {

                                SequenceWrapper sw = sequences.get(hsSequence);
                                if (sw.isHSCmdAvailable() && sw.isIOSConnected()) {
                                    anyAvailableAndConnected = true;
                                } else {
                                    trace(this, METHOD, "Sequence:" + hsSequence + "cmdAvailble?"
                                            + sw.isHSCmdAvailable() + "isConnected?" + sw.isIOSConnected());
                                }
                            }
                            allowCmd = anyAvailableAndConnected;

                            break;
                        }

                        case 8: {
                            trace(this, METHOD, "In the HS_CMD_AVAIL H1H2 case");
                            allowCmd = isHSCmdAvailable("H1-H2");
                            break;
                        }
                        case 9: {
                            trace(this, METHOD, "In the HS_CMD_AVAIL H1H3 case");
                            allowCmd = isHSCmdAvailable("H1-H3");
                            break;
                        }
                        case 10: {
                            trace(this, METHOD, "In the HS_CMD_AVAIL H2H3 case");
                            allowCmd = isHSCmdAvailable("H2-H3");
                            break;
                        }
                        // Unknown check numbers never block a command.
                        default: {
                            allowCmd = true;
                            break;
                        }
                        }

                        // At least one hardware type must match "ESS", "DS8000" or "DS6000"
                        // exactly, case included. This applies to check 2, and to check 3 when the
                        // freeze policy is set.
                        if (requireSharkvols) {
                            boolean anySharkvols = false;
                            for (int j = 0; j < hwTypes.length; j++) {
                                if (hwTypes[j].equals("ESS") || hwTypes[j].equals("DS8000")
                                        || hwTypes[j].equals("DS6000")) {
                                    anySharkvols = true;
                                }
                            }
                            if (!anySharkvols) {
                                allowCmd = false;
                            }
                        }

                        // Break the command checks if any check returned false
                        if (!allowCmd) {
                            break;
                        }
                    }

                    // Add the command to the list of available commands if it was allowed
                    if (allowCmd) {
                        availableCommands.add(command);
                    }
                    continue;
                } catch (Exception e) {
                    Log.exception(this, METHOD, e);
                    availableCommands.add(command);
                }
            }
        }

        // Commands keep the iteration order of the state's user-command map.
        result.setAvailCmdObjs(availableCommands.toArray(new UserCommand[availableCommands.size()]));
        exit(this, METHOD, result);
        return result;
    }

    /**
     * A wrapper must exist for hsSequence, because the lookup result is used without a null check.
     * The command counts as available only when it is both available and connected.
     */
    private boolean isHSCmdAvailable(String hsSequence) {
        String METHOD = "isHSCmdAvailable";
        SequenceWrapper sw = sequences.get(hsSequence);
        if (sw.isHSCmdAvailable() && sw.isIOSConnected()) {
            return true;
        }

        trace(this, METHOD, "Sequence:" + hsSequence + "cmdAvailble?" + sw.isHSCmdAvailable() + "isConnected?"
                + sw.isIOSConnected());

        return false;
    }

    /**
     * An unknown sequence counts as not connected.
     */
    public boolean isIOSConnected(String hsSequence) {
        String METHOD = "isIOSConnected";
        boolean connected;
        SequenceWrapper sw = sequences.get(hsSequence);

        if (sw != null) {
            trace(this, METHOD, "Sequence: " + hsSequence + " isConnected?" + sw.isIOSConnected());
            connected = sw.isIOSConnected();
        } else {
            connected = false;
        }

        return connected;
    }

    public boolean isIOSDisabled(String hsSequence) {
        String METHOD = "isIOSDisabled";
        boolean isDisabled = false;
        SequenceWrapper sw = sequences.get(hsSequence);
        if (sw != null) {
            // Only the HS_Disabled load state counts. An unknown sequence counts as not disabled.
            if (sw.getIOSLoadState() == SequenceInfo.IOSLoadState.HS_Disabled) {
                isDisabled = true;
            }
        }
        trace(this, METHOD, "Sequence: " + hsSequence + " isDisabled?" + isDisabled);
        return isDisabled;
    }

    public CopyRules getCopyRules() {
        return copyRules;
    }

    // Get the name of the current state for this session
    public String getState() {
        return getSessionData().getState();
    }

    /**
     * Get the array of participating sequences for the current state of the session.
     * 
     * @return the participating sequences, empty if they cannot be determined
     */
    public ArrayList<String> getParticipatingSequences() {
        // Any failure, including a state with no definition, yields an empty list rather than an
        // exception; the failure is logged.
        ArrayList<String> participatingSequences = new ArrayList<String>();
        try {
            CopyRules rules = getCopyRules();
            State state = rules.getState(getState(), getProductionRole());
            participatingSequences.addAll(state.getParticipatingSeqs());
        } catch (Throwable t) {
            RMLog.log.exception(this, "getParticipatingSequences()", t);
        }
        return participatingSequences;
    }

    /**
     * Get session information.
     * 
     * Status messages are returned along with session information about all of the copysets.
     * 
     * @return the session info object for the current session
     */
    public SessionInfo getSessionInfo() {
        SessionInfo sessInfo = null;
        // Holding the sequences lock keeps code that locks the same table from changing the
        // wrappers while messages are gathered and the info is built.
        synchronized (sequences) {
            // Add all of the status messages, including RPO status messages
            Collection<StatusMessage> msgs = new ArrayList<StatusMessage>();
            for (SequenceWrapper si : sequences.values()) {
                Progress progress = si.getProgress();
                // getStatusMessage falls back to a new OpenswapDisabledMessage when the
                // OPENSWAP-disabled condition holds. So each of the three lookups that finds no
                // stored message can add its own copy.
                StatusMessage msg = getStatusMessage(si.getSequenceName());
                processMessage(msgs, progress, msg);
                // Each sequence can contribute up to three messages, keyed by its name, name +
                // "_RPO" and name + "HS_DEGRADED" (no underscore before HS). For "H1-H2" the keys
                // are "H1-H2", "H1-H2_RPO" and "H1-H2HS_DEGRADED".
                msg = getStatusMessage(si.getSequenceName() + "_RPO");
                processMessage(msgs, progress, msg);
                msg = getStatusMessage(si.getSequenceName() + "HS_DEGRADED"); // For Hyperswap
                processMessage(msgs, progress, msg);
            }

            RMLog.log.trace(this, "getSessionInfo()", "before buildSessionInfo");
            sessInfo = infoBuilder.buildSessionInfo();
            // The gathered messages replace whatever status messages buildSessionInfo set.
            sessInfo.setStatusMessages(msgs);
        }
        RMLog.log.trace(this, "getSessionInfo()", "Returning - SessionInfo for " + sessionName);
        return sessInfo;
    }

    private void processMessage(Collection<StatusMessage> msgs, Progress progress, StatusMessage msg) {
        if ((progress != null) && (msg != null)) {
            // The estimate is written onto the message object itself, which is the instance held
            // in statusMessages, so the stored message is updated too.
            msg.setTimeEstimate(progress.getTimeEstimate());
        }

        if (msg != null) {
            msgs.add(msg);
        }
    }

    public SessionAttributes getSessionAttributes() {
        String METHOD = "getSessionAttributes";

        SessionAttributes sa = new SessionAttributes();

        // The XIV check comes first, so an MMXIV or GMXIV session never takes the SVC branch.
        if (isXIVRemoteSessionType()) {

            String h1CG = null;
            Element h1PoolElement = null;
            String h2CG = null;
            Element h2PoolElement = null;

            Collection<DriverLocal> drivers = Repository.driver.findDriverLocalsBySession(sessionName);

            if (drivers != null && !drivers.isEmpty()) {
                // Gain access to an arbitrary driver local object.
                // It is needed in order to extract the CG info.
                DriverLocal driver = drivers.iterator().next();
                DriverControl control = driver.getCgInfo();

                SequenceSpecifics ss = null;
                try {
                    ss = control.getSequenceSpecifics();
                } catch (ControlException e) {
                    Log.exception(this, METHOD, e);
                }
                if (ss instanceof XIVSequenceSpecifics) {
                    XIVSequenceSpecifics xivss = (XIVSequenceSpecifics) ss;
                    h1CG = simplifyXIVCGName(driver.getHwConsistencyGroupName());
                    h1PoolElement = xivss.getH1Pool();
                    h2CG = simplifyXIVCGName(driver.getSecondaryCGName());
                    h2PoolElement = xivss.getH2Pool();
                }
            }

            // The four XIV attributes are always present, possibly with null values.
            sa.put(SessionAttributes.Attribute.h1CG, new SessionAttributes.Value(h1CG));
            sa.put(SessionAttributes.Attribute.h1Pool, new SessionAttributes.Value(h1PoolElement));
            sa.put(SessionAttributes.Attribute.h2CG, new SessionAttributes.Value(h2CG));
            sa.put(SessionAttributes.Attribute.h2Pool, new SessionAttributes.Value(h2PoolElement));
        } else if (isSVCSessionType()) {
            final String SVC_MM_CONTROL_CLASS = "SVCMM";
            final String SVC_GM_CONTROL_CLASS = "SVCGM";
            final String SVC_FC_CONTROL_CLASS = "SVCFC";
            String hwCG = null;

            Collection<DriverLocal> drivers = Repository.driver.findDriverLocalsBySession(sessionName);

            // copyType is not reset per driver. A driver whose control class matches none of the
            // three keeps the previous driver's type. Before any match it stays -1, which makes
            // simplifySVCCGName return null.
            int copyType = -1;
            if (drivers != null && !drivers.isEmpty()) {

                for (DriverLocal driver : drivers) {

                    String name = driver.getHwConsistencyGroupName();
                    if ((name == null) || (name.equals(""))) {
                        continue;
                    }

                    // Determine the copy type
                    String controlClass = driver.getControlClass();

                    // Metro Mirror maps to 3, Global Mirror to 2 and FlashCopy to 4. FlashCopy
                    // names use a different parser in simplifySVCCGName.
                    if (controlClass.equals(SVC_MM_CONTROL_CLASS)) {
                        copyType = 3;
                    }
                    if (controlClass.equals(SVC_GM_CONTROL_CLASS)) {
                        copyType = 2;
                    }
                    if (controlClass.equals(SVC_FC_CONTROL_CLASS)) {
                        copyType = 4;
                    }

                    // The first non-empty CG name is taken whatever its type. After that, only
                    // non-FlashCopy drivers replace it, so the last non-FlashCopy driver wins.
                    // Example: FC "a" then MM "b" gives "b", and MM "b" then FC "c" keeps "b".
                    if (hwCG == null) {
                        hwCG = simplifySVCCGName(name, copyType);
                    } else {
                        // Prefer the CG name of a driver other than FlashCopy
                        if (copyType != 4) {
                            hwCG = simplifySVCCGName(name, copyType);
                        }
                    }
                }
            }
            sa.put(SessionAttributes.Attribute.hwCG, new SessionAttributes.Value(hwCG));

        }

        return sa;
    }

    /**
     * Assuming we have a rather simple XIV CG name, extract just the XIV CG portion.
     * 
     * @param name - The full CG name (may be <code>null</code>).
     * @return The simplified name (may be <code>null</code>).
     */
    private String simplifyXIVCGName(String name) {
        // A null or empty name gives null without parsing.
        if (name == null || name.equals("")) {
            return null;
        }
        XIVConsistencyGroup xivCG = XIVConsistencyGroup.parse(name);
        return xivCG.getCGroupName();
    }

    /**
     * Parse the SVC CG name and return the simplified name.
     * 
     * @param name - The CG name from the DB driver object.
     * @param copyType - The copy type, or -1 if unknown.
     * @return String, the simplified consistency group name.
     */
    private String simplifySVCCGName(String name, int copyType) {
        // With an unknown copy type no parse is attempted.
        if (copyType == -1) {
            return null;
        }

        String cgname = null;
        try {
            if (copyType == 4) {
                SVCFCConsistencyGroup cg = SVCFCConsistencyGroup.parseConsistencyGroup(name);
                cgname = cg.getConsistencyGroupName();
            } else {
                SVCRemoteCopyConsistencyGroup cg = SVCRemoteCopyConsistencyGroup.parseConsistencyGroup(name, copyType);
                cgname = cg.getConsistencyGroupName();
            }
        } catch (Throwable t) {
            Log.exception(this, "simplifySVCCGName() - Unexpected exception occurred parsing consistency group", t);
        }
        return cgname;
    }

    /**
     * Is this an XIV remote mirror session type?
     * 
     * @return <code>boolean</code>
     */
    private boolean isXIVRemoteSessionType() {
        String name = copyRules.getShortName();
        // The constants are on the left, so a null short name just gives false.
        return ("MMXIV".equals(name) || "GMXIV".equals(name));
    }

    /**
     * Is this an SVC session type?
     *
     * @return true if the session contains SVC copysets
     */
    private boolean isSVCSessionType() {
        return getSessionOverview().containsSVCCopySets();
    }

    /**
     * Adds a status message on the session and, if the session status changed, sends the session info and session
     * overview events.
     * 
     * @param statusMessage - status message to report
     */
    public void addSevereStatusMessage(StatusMessage statusMessage) {
        // The message is stored first, and addStatusMessage already sends a session info event.
        // Both events are sent again here only when setStatus reports that the session status
        // changed.
        addStatusMessage(statusMessage);
        if (setStatus()) {
            throwSessionInfoEvent();
            throwSessionOverviewEvent();
        }
    }

    /**
     * Removes a status message from the session and, if the session status changed, sends the session info and
     * session overview events.
     * 
     * @param statusMessage - status message to remove
     */
    public void removeSevereStatusMessage(StatusMessage statusMessage) {
        removeStatusMessage(statusMessage);
        if (setStatus()) {
            throwSessionInfoEvent();
            throwSessionOverviewEvent();
        }
    }

    /**
     * Sets a status message on the session for the role pair of the message. A message with the same key that is
     * already set on the role pair is kept.
     * 
     * @param statusMessage - status message to report
     */
    public void addStatusMessage(StatusMessage statusMessage) {
        // Keeps an existing message with the same key on the role pair.
        addStatusMessage(statusMessage, false);
    }

    /**
     * Sets a status message on the session for the role pair of the message, replacing the message currently set on
     * that role pair. The message is also logged.
     * 
     * @param statusMessage - status message to report
     * @param updateIfExists - true to replace an existing status message with the same key.
     */
    public void addStatusMessage(StatusMessage statusMessage, boolean updateIfExists) {
        String METHOD = "addStatusMessage";

        if (statusMessage == null) {
            Log.warning(this, METHOD, "Status message specified was null");
            return;
        }

        entry(this, METHOD, statusMessage.toString() + " - Update: " + updateIfExists);

        if ((statusMessage.getRolePairName()) == null) {
            Log.warning(this, METHOD, "The role pair for the status message was null");
            return;
        }

        synchronized (statusMessages) {
            // Only one message is kept per role pair. A message with a different key always
            // replaces the current one. A message with the same key (compared ignoring case) is
            // kept unless updateIfExists is true, and then no monitor, alert or event is
            // triggered.
            StatusMessage currMsg = statusMessages.get(statusMessage.getRolePairName());
            if ((currMsg != null) && (currMsg.getMsgKey().equalsIgnoreCase(statusMessage.getMsgKey())) && (!updateIfExists)) {
                exit(this, METHOD, "Message already exists on rolepair");
                return;
            }

            trace(this, METHOD, "status message will be added.");

            statusMessages.put(statusMessage.getRolePairName(), statusMessage);
        }

        // Every stored message restarts rate discovery on the progress monitors of its role pair,
        // even when it replaces an existing message.
        for (ProgressMonitor pm : progressMonitors) {
            if (pm.getSequenceName().equals(statusMessage.getRolePairName())) {
                pm.startRateDiscovery();
            }
        }

        // Post an alert event if the message is a threshold type of status message
        if (statusMessage instanceof RPOWarningThresholdStatusMessage
                || statusMessage instanceof RPOSevereThresholdStatusMessage
                || statusMessage instanceof RpoLaggingMessage) {
            EventService.postEvent(new SessionRPOAlertEvent(statusMessage.isSevere(), statusMessage.getSessionName(),
                    statusMessage.getRolePairName(), statusMessage.getThresholdLevel()));
        }

        Log.message(this, METHOD, statusMessage);

        // Sent after every stored message, duplicates excepted.
        throwSessionInfoEvent();
    }

    /**
     * isFirstPassPollerRunning
     * 
     * Checks whether a status message waiting for the initial copy is set on the session.
     * 
     * @return boolean - true if the poller is currently running, else false.
     */
    public boolean isFirstPassPollerRunning() {
        String METHOD = "isFirstPassPollerRunning";
        entry(this, METHOD);
        boolean pollerRunning = false;

        synchronized (statusMessages) {
            // Any WaitingForInitialCopyStatusMessage on any role pair counts as the poller
            // running.
            for (StatusMessage currMsg : statusMessages.values()) {
                if (currMsg instanceof WaitingForInitialCopyStatusMessage) {
                    pollerRunning = true;
                    break;
                }
            }
        }

        exit(this, METHOD, "pollerRunning: " + pollerRunning);
        return pollerRunning;
    }

    /**
     * Clear all of the status messages found for the various sequences.
     */
    public void clearStatusMessages() {
        RMLog.log.entry(this, "clearStatusMessages");

        synchronized (statusMessages) {
            // No session info event is sent after clearing.
            statusMessages.clear();
        }

        RMLog.log.exit(this, "clearStatusMessages");
    }

    /**
     * Removes status messages from the hashtable if possible.
     * 
     * @param statusMessage - message to remove. If it exists must be the same.
     */
    public void removeStatusMessage(StatusMessage statusMessage) {
        String METHOD = "removeStatusMessage";

        if (statusMessage == null) {
            Log.warning(this, METHOD, "Status message specified was null");
            return;
        }
        entry(this, METHOD, statusMessage.toString());

        if ((statusMessage.getRolePairName()) == null) {
            Log.warning(this, METHOD, "The role pair for the status message was null");
            return;
        }

        StatusMessage tmpMsg;
        synchronized (statusMessages) {
            tmpMsg = statusMessages.get(statusMessage.getRolePairName());

            // Removal matches keys case-sensitively, while the duplicate check in addStatusMessage
            // ignores case. The stored message is removed only if it carries the same key, so a
            // newer message on the role pair survives.
            if ((tmpMsg != null) && (tmpMsg.getMsgKey().equals(statusMessage.getMsgKey()))) {
                statusMessages.remove(statusMessage.getRolePairName());
            } else {
                // Nothing was removed, so no session info event is sent.
                return;
            }
        }

        throwSessionInfoEvent();
    }

    /**
     * Return the status message for the specified role pair or <code>null</code>.
     * 
     * @param sequenceName
     * @return the status message, or <code>null</code> if there is none
     */
    public StatusMessage getStatusMessage(String sequenceName) {
        // A null name returns null, without the OPENSWAP-disabled fallback.
        if (null == sequenceName) {
            return null;
        }

        // Get the status message from the hashTable
        StatusMessage statusMessage = null;

        synchronized (statusMessages) {
            statusMessage = statusMessages.get(sequenceName);
        }

        // If the status message was not found, then check if it is a special conditional status message. Each of these
        // conditional status messaged must be created on demand and they will not be added to the status messages
        // list.
        if (statusMessage == null) {
            // The fallback message is built on each call and never stored, so removeStatusMessage
            // and clearStatusMessages cannot affect it.
            statusMessage = getStatusMessageForOpenSwapDisabled(sequenceName);
        }

        return statusMessage;
    }

    private StatusMessage getStatusMessageForOpenSwapDisabled(String sequenceName) {
        // If managed by OPENSWAP and currently disabled, then return the OPENSWAP disabled message
        OpenswapDisabledMessage message = null;
        if (isOpenSwapManagedButDisabled()) {
            message = new OpenswapDisabledMessage();
        }

        return message;
    }

    private boolean isOpenSwapManagedButDisabled() {
        // Only a session in prepared state that is managed by OPENSWAP and disabled qualifies
        if ("Prepared".equals(getState()) == false) {
            return false;
        }

        Map<String, Options> options = getCopyRules().getOptions();
        OpenSwapOptions openswapOptions = (OpenSwapOptions) options.get("OPENSWAP");
        if (openswapOptions == null) {
            return false;
        }

        // The option must be both managed and disabled.
        return openswapOptions.isOpenswapManaged() && openswapOptions.isOpenswapDisabled();
    }

    public SequenceInfo getSequenceInfo(String sequenceName) {
        if (null != sequenceName) {
            SequenceWrapper seqWrapper = sequences.get(sequenceName);
            if (null != seqWrapper) {
                return seqWrapper.getSequenceInfo();
            }
        }
        return null;
    }

    public String getSequenceBaseCopyType(String sequenceName) {
        if (null == sequenceName) {
            return null;
        }

        // sequenceName must name an existing wrapper. Unlike getSequenceInfo, the lookup result is
        // dereferenced directly.
        return sequences.get(sequenceName).getBaseCopyType();
    }
	
	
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
		SequenceWrapper sw = sequences.get(sequence);
		boolean cgOnly = sw.isGCOnlyMode();
		return cgOnly;
	}
	
	public boolean isSequenceGMLegSuspended(String sequence) {
		SequenceWrapper sw = sequences.get(sequence);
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

    /*
     * Runs the startup state checks for the session on the event thread pool.
     */
    private class StartupHandler implements Work {

        String sessionName;
        StartupHandler(String sessionName){
            entry(this, "StartupHandler(contructor)");
            this.sessionName = sessionName;
            // Constructing the handler queues it, so work() may start on a pool thread before this
            // constructor returns.
            eventThreadPool.addWork(this);
            exit(this, "StartupHandler(contructor)");
        }

        private void delayStartupStatechecks() {
            try{
                int secondsToDelay = CSMConfiguration.get("csm.server.startup.statechecks.DelayInSeconds",0);
                RMLog.log.debug(this, "delayStartupStatechecks", "secondsToDelay = " + secondsToDelay);
                // The default of 0, or any negative value, means no wait at all.
                if (secondsToDelay <= 0)
                    return;

                RMLog.log.info(this, "delayStartupStatechecks", "Waiting " + secondsToDelay + " seconds to do statechecks...");

                // The multiplication is done in long so large configured values do not overflow
                // int. For example, 3,000,000 seconds is 3,000,000,000 ms, which is past
                // Integer.MAX_VALUE.
                Thread.sleep(secondsToDelay * 1000L);
            }
            catch(Throwable t) {
                // Interruption or a configuration error is only logged, and the state checks then
                // run without the remaining delay.
                RMLog.log.exception(this, "delayStartupStatechecks", t);
            }

        }

        public void work() {
            final String METHOD = "work";
            /// update cg/lun/rm information in the current state mgr
            entry(this, METHOD);
            try {
                updateStateMgrInformation(true, true);

                // If configured, wait before running the state checks
                delayStartupStatechecks();

                //perform state checks
                Collection<DriverLocal> driverCollection = Repository.driver.findDriverLocalsBySession(sessionName);
                // With no drivers the state checks and startup thread actions are skipped, but the
                // open swap check and the progress monitors below still run.
                if(driverCollection.size() > 0) { //at least one driver present
                    Iterator<DriverLocal> drivers = driverCollection.iterator();
                    RunDriverStateCheck[] stateChecks = new RunDriverStateCheck[driverCollection.size()];
                    int x=0;
                    while(drivers.hasNext()) {
                        DriverLocal driver = drivers.next();
                        // Constructing a RunDriverStateCheck queues it on the CSMSRT pool, so the
                        // checks for all drivers run concurrently. This loop only creates them,
                        // and the loop below waits for them.
                        stateChecks[x] = new RunDriverStateCheck(driver);
                        x++;
                    }
                    trace(this, METHOD, "==RunDriverStateCheck== waiting for the startup statechecks to complete for session " + getSessionName());
                    for(RunDriverStateCheck stateCheckThread: stateChecks) {
                        try {
                            // Each wait is caught on its own, so a failure on one driver does not
                            // stop waiting for the remaining ones.
                            stateCheckThread.waitForComplete();
                        } catch (Exception ie) {
                            Log.exception(this, METHOD, ie);
                        }
                    }
                    trace(this, METHOD, "==RunDriverStateCheck== all startup state checks have completed for session "
                            + getSessionName());

                    //refresh the session information after the state checks
                    updateStateMgrInformation(true, false);



                    //check if we have any threadActions to run based on the session state
                    State currState = getCopyRules().getState(getState(), getProductionRole());
                    // A state with no definition for the current role runs no startup thread
                    // actions.
                    if(currState != null) {
                        for(ThreadAction action: currState.getThreadActionsForServerStartup()) {
                            trace(this, METHOD, "Found a Thread Action that needs to be run based off the session state");
                            ProcessorHelper.runThreadAction(sessionName, action);
                        }
                    }
                }

            } catch (Throwable e) {
                // Any failure is logged and swallowed, so the open swap check and
                // startupProgressMonitors still run.
                Log.exception(this, "exception doing statechecks on startup", e);
            }

            // The manager is looked up by name again. If none is registered, the open swap state
            // check is skipped.
            StateMgr stateMgr = StateMgr.getStateMgr(sessionName);
            if(stateMgr != null)
            {
            	OpenswapHelper.getInstance().runStateCheck(stateMgr);
            }
            //everything is ready for progress monitors
            startupProgressMonitors();

            exit(this, METHOD);
        }
    }

    private class RunDriverStateCheck extends WorkerThread implements Work {
        DriverLocal driver = null;
        AtomicBoolean started = new AtomicBoolean(false);

        RunDriverStateCheck(DriverLocal driver) {
            final String METHOD = "<init>";
            entry(this,METHOD, StateMgr.this.sessionName);
            this.driver = driver;
            ThreadService.getThreadService("CSMSRT", RMLog.log).addWork(this);
            exit(this,METHOD, StateMgr.this.sessionName);
        }

        /**
         * Runs the state check for the driver, only the first time it is called.
         */
        public void performWork() {
            final String METHOD = "performWork";
            // compareAndSet lets the state check run at most once per instance, even if
            // performWork is called again or from two threads at once.
            if(started.compareAndSet(false, true)) {
                runStateCheck();
            }
        }

        /*
         * Runs the actual statechecks
         */
        private void runStateCheck() {
            final String METHOD = "runStateCheck";

            try {
                DriverControl dc = driver.getCgInfo();
                dc.stateCheck();
            } catch (Exception e1) {
                Log.exception(this, METHOD, e1);
            }
        }
    }

    /**
     * Method to perform all changeSessionState duties.
     * @param state
     */
    public void changeSessionStateAndProductionRole(String state, String prodRole, String operationOrEventName) {
        RMLog.log.entry(this, "changeSessionStateAndProductionRole()", state);

        //change production role first, then the state
        changeProductionRole(prodRole, operationOrEventName);
        changeSessionState(state, false, operationOrEventName);

        RMLog.log.exit(this, "changeSessionStateAndProductionRole()");
    }

    /**
     * PROTECTED Method to perform all changeSessionState duties:
     * update lastEventProcessed status and
     * update the DB state field for the session.
     * @param The new state value.
     * @param notify true if events need to be issued else false.
     * @return true if the state was successfully modified, false if not.
     */
    protected boolean changeSessionState(String state, boolean notify, String operationOrEventName) {
        final String METHOD = "changeSessionState";
        RMLog.log.entry(this, METHOD, state);
        boolean modified = false;

        // Initialized to NONE; only set when an actual activation or deactivation
        // of the session is detected.
        AutoBackupMonitor.BackupEvent autoBackup = AutoBackupMonitor.BackupEvent.NONE;

        if (state == null) {
            RMLog.log.exit(this, METHOD, "State is null");
            return false;
        }

        // modified is decided here, outside the lock, by comparing against the state held before
        // setState is called below.
        if (!getState().equals(state)) {
            modified = true;

            //we need State object for additional info
            State sessState = getCopyRules().getState(state, getProductionRole());
            String description = "No Description Provided";
            if (sessState != null) {
                description = sessState.getDescription();
                
                // Leaving "Defined" means the session was activated
                if ("Defined".equals(getState())) {
                    // Activation is only recognised when the target state has a definition for the
                    // current production role.
                    autoBackup = AutoBackupMonitor.BackupEvent.SESSION_ACTIVATED;
                }
            }
            // log the session change event in a special session change event log
            SessionChangeEventLog.logSessionChange("StateMgr", METHOD, sessionName,  // id
                    state, // state
                    getProductionRole(), // productionRole
                    operationOrEventName, // operation or event name
                    description // message
                    );
            //We need to clear the last processed event since the state has now changed.
            resetLastProcessedEvent();
        }

        /*
         * set new RM session state and potentially record updates
         */
        ChangeRecordingSessionData sessionData = getSessionData();

        // The restart check, state update, deactivation clean-up, cancellation and DB write run as
        // one unit under this lock.
        synchronized (changeSessionStateLock) {


            //For Metro Mirror rules a move from Preparing to Suspended is ignored
            //while H1-H2 pairs in Suspended are still pending DUPLEX (the sequence was restarted).

            if(   (getCopyRules().getName().equals("Metro Mirror Single Direction") ||
                    getCopyRules().getName().equals("Metro Mirror Failover/Failback")) &&
                    sessionData.getState().equals("Preparing") && state.equals("Suspended")) {

                // If any H1-H2 pair is Suspended with DUPLEX pending, the move from Preparing to
                // Suspended is dropped. Nothing is stored and false is returned.
                Collection<PairLocal> restartedpairs = Repository.pair.findPairsBySequenceStateAndPendingState(getSessionName(), "H1-H2", "Suspended", "DUPLEX");
                if (!restartedpairs.isEmpty()) {
                    RMLog.log.exit(this, METHOD, "session was restarted session state will not be changed");
                    return false;
                }
            }


            if (sessionData.setState(state)) {
                RMLog.log.keyEvent(this, METHOD, "Session " + this.sessionName + " changed from state "
                        + sessionData.getPrevious().getState() + " to state " + sessionData.getState(),
                        this.sessionName);
            }

            // Deactivation only counts on a real change into Defined. It replaces any
            // SESSION_ACTIVATED value chosen above.
            if (state.equals("Defined") && modified) {
                autoBackup = AutoBackupMonitor.BackupEvent.SESSION_DEACTIVATED;

                //If we have the post-enable scenario then we need to fix up some
                //bits and pieces.
                if ("H2*-POST-ENABLE".equals(getProductionRole()) &&
                        "Preparing".equals(sessionData.getPrevious().getState())) {
                    // The post-enable role is kept when coming out of Preparing, and sequence
                    // directions are not reset.
                    changeProductionRole("H2*-POST-ENABLE", operationOrEventName);
                } else
                if (isMultiTargetRules()) {
                	// The role is reset before the directions, because
                	// resetSequencesToOriginalDirection reads the current production role.
                	resetProductionRole();
                    resetSequencesToOriginalDirection();
                } else {
                    // Single-target sessions go back to H1 before the sequences are reset, for the
                    // same ordering reason.
                    changeProductionRole("H1",operationOrEventName);
                    resetSequencesToOriginalDirection();
                }
                clearStatusMessages();
                //adding this to reset the flag for session deactivation
                setRecoverable(false);
            }

            /*
             * Cancel any pending unexpected-suspend work once the session leaves Suspended.
             */
            if (!state.equals("Suspended") && unexpectedSuspendWorkThrd != null) {
                SchedulerService.getScheduler("CSMSRV").cancel(unexpectedSuspendWorkThrd);
                unexpectedSuspendWorkThrd = null;
            }

            // The state is written to the DB on every call that gets this far, even when it did
            // not change.
            saveSessionState();
        }

        // Events are only issued outside the lock, and only for a real change when the caller
        // asked for them.
        if (notify && modified) {
            setStatus();
            throwSessionInfoEvent();
            throwSessionOverviewEvent();
        }

        // The backup request is made after the lock is released.
        if (autoBackup != AutoBackupMonitor.BackupEvent.NONE) {
            autoBackupEventOccurredforSession(autoBackup);
        }

        RMLog.log.exit(this, METHOD);
        return modified;
    }

    public void autoBackupEventOccurredforSession(AutoBackupMonitor.BackupEvent event) {
        final String METHOD = "autoBackupEventOccurredforSession";

        entry(this, METHOD, "AutoBackupEvent Occurred for session " + this.sessionName + ": " + event);
        if (event != AutoBackupMonitor.BackupEvent.NONE) {
            BackupManager.getBackupManager().autoBackupIsNeeded();
        }

        exit(this, METHOD);
    }

    /**
     * Protected method that resets the default direction for all sequences
     * in the session. This is typically used when the session state
     * transitions to defined.
     *
     * It is assumed that at the time of this method invocation, the production role
     * for the session has already been set.
     */
    protected void resetSequencesToOriginalDirection() {

        RMLog.log.entry(this, "resetSequencesToOriginalDirection");

        for (Sequence sequence : getCopyRules().getSequences().values()) {
            boolean seqDir = sequence.getSequenceDirection();

            if (isMultiTargetRules())
                seqDir = defaultSequenceDirection(sequence.getName(), getProductionRole());

            // A direction of true maps to action 2 and false to action 3. Neither code is listed
            // in runSequenceAction, so both reach its default direction branch.
            int seqActionDir = 2;
            if (!seqDir)
                seqActionDir = 3;

            runSequenceAction(sequence.getName(),
                    new SequenceAction(sequence.getName(), seqActionDir));

            synchronized (sequences) {
                // Every sequence in the copy rules is expected to have a wrapper in this map.
                SequenceWrapper wrapper = sequences.get(sequence.getName());
                // Passing null clears the base copy type for the current production role.
                wrapper.setBaseCopyType(null, getProductionRole());
            }
        }

        RMLog.log.exit(this, "resetSequencesToOriginalDirection");
    }

    /**
     * Protected method that writes the current session state value to the DB.
     */
    protected void saveSessionState() {
        RMLog.log.entry(this, "saveSessionState");

        SessionDBCmdHandler dbh = null;

        try {
            dbh = newSessionDBCmdHandler();

            // The in-memory state is written, not a value passed in by the caller.
            dbh.updateSessionState(sessionName, getState());
        } catch (CSMDBException e) {
            // A DB failure is only logged. The in-memory state stays changed, so memory and DB can
            // differ.
            RMLog.log.exception(this, "saveSessionState", e);
        } finally {
            // The handler is closed even when the update failed. A failure to close is logged, not
            // thrown.
            try {
                if (dbh != null) {
                    dbh.close();
                }
            } catch (CSMDBException e) {
                RMLog.log.exception(this, "exception closing database connection", e);
            }
        }

        RMLog.log.exit(this, "saveSessionState");
    }

    /**
     * Check if a sequence exists in the cache.
     *
     * @param seqName
     */
    public boolean doesSequenceExist(String seqName) {
        final String METHOD = "doesSequenceExist";
        entry(this, METHOD, "sequenceName: " + seqName);

        boolean exists = true;

        // Hashtable does not accept a null key, so seqName must not be null.
        SequenceWrapper seq = sequences.get(seqName);
        if (seq == null)
            exists = false;
        exit(this, METHOD, "sequenceName: " + seqName + " exists = " + exists);

        return exists;
    }

    /**
     * changeSequenceCGName
     *
     * Change the user defined CG name of the wrapped sequence.
     * @param seqName name of the sequence to update
     * @param CGName new CG name value
     * @return whether a change was made or not
     */
    public boolean changeSequenceCGName(String seqName, String CGName) {
        final String METHOD = "changeSequenceCGName";
        entry(this, METHOD, "sequenceName: " + seqName + " CG name: " + CGName);

        SequenceWrapper seq = sequences.get(seqName);

        // The sequence must exist in this session.
        boolean didCGNameChange = seq.changeSequenceUserDefinedCGName(CGName);

        if (didCGNameChange) {
            // A backup is requested only when the CG name really changed.
            autoBackupEventOccurredforSession(AutoBackupMonitor.BackupEvent.ROLE_PAIR_CGNAME_CHANGE);
        }

        exit(this, METHOD, "changed? " + didCGNameChange);

        return didCGNameChange;
    }

    /**
     * setGMLegSuspended
     *
     * Set the "GM leg suspended" state for a sequence.
     * @param seqName name of the sequence to update
     * @param gmLegSuspended boolean to denote starting gm leg suspended or started state
     */
    public boolean setGMLegSuspended(String seqName, boolean gmLegSuspended) {
        final String METHOD = "setGMLegSuspended";
        entry(this, METHOD, "seqName: " + seqName + " legSuspended?: " + gmLegSuspended);

        // Action 9 marks the GM leg started and 10 marks it suspended, matching cases 9 and 10 in
        // runSequenceAction.
        SequenceAction seqAction = new SequenceAction(seqName, 9);
        if (gmLegSuspended)
            seqAction = new SequenceAction(seqName, 10);

        return runSequenceAction(seqName, seqAction);
    }

    /**
     * Applies a sequence action to the named sequence, for example the copy type
     * of the sequence, its GC only mode, its GM leg state or its direction.
     *
     * @param seqAction
     */
    public boolean runSequenceAction(String seqName, SequenceAction seqAction) {
        final String METHOD = "runSequenceAction";
        entry(this, METHOD, "sequenceName: " + seqName + " action: " + SequenceAction.getActionStr(seqAction.getAction()));
        boolean didDirectionChange = false;

        int action = seqAction.getAction();

        SequenceWrapper seq = sequences.get(seqName);
        // An unknown sequence name returns false without applying the action.
        if (seq != null) {
            switch (action) {
                // set the base copy type of the sequence to MM
                case 4: {
                    seq.setBaseCopyType(SequenceInfo.CopyType.MM.toString(), getProductionRole());
                    exit(this, METHOD, "changed? " + didDirectionChange);
                    return didDirectionChange;
                }

                // All the GC only mode options
                case 5:
                case 6: {
                    boolean gcModeOnlyChanged = seq.setGCOnlyMode(seqAction);
                    exit(this, METHOD, "gcModeOnlyChanged? " + gcModeOnlyChanged);
                    return gcModeOnlyChanged;
                }

                //These two update the copy type of the sequence
                case 7: {
                    // Copy type updates always report false, whatever happened to the sequence.
                    updateSequenceCopyType(seqName, "GC");
                    return false;
                }
                case 8: {
                    updateSequenceCopyType(seqName, "MM");
                    return false;
                }

                // set the "GM leg suspended" state for the sequence
                case 9:
                case 10: {
                    boolean gmLegSuspendedChanged = seq.setGMLegSuspended(seqAction);
                    exit(this, METHOD, "gmLegSuspendedChanged? " + gmLegSuspendedChanged);
                    return gmLegSuspendedChanged;
                }

                // set the session IOS state for the sequence to not loaded
                case 11: {
                    // This also always reports false.
                    this.setIOSStateToNotLoaded(seqName);
                    return false;
                }
                //Any remaining cases assumed to set/change direction
                default: {
                    // Every action code not listed above, including 2 and 3, is treated as a
                    // direction change.
                    didDirectionChange = seq.changeDirection(seqAction);
                    if (didDirectionChange) {
                        // Only a real direction change requests a backup.
                        autoBackupEventOccurredforSession(AutoBackupMonitor.BackupEvent.ROLE_PAIR_DIRECTION_CHANGE);
                    }
                    exit(this, METHOD, "changed? " + didDirectionChange);
                    return didDirectionChange;
                }
            }
        }
        return didDirectionChange;
    }

    /**
     * PUBLIC Method to perform all changeProductionRole duties.
     * Set the production role. The production role may dictate the
     * sequence copy type.
     *
     * @param prodRole production role for the session
     * @param operationOrEventName
     * @return true if the value changed, false if not.
     */
    public boolean changeProductionRole(String prodRole, String operationOrEventName) {
        final String METHOD = "changeProductionRole";
        entry(this, METHOD, "prodRole: " + prodRole + " opName: " + operationOrEventName);

        // A null role returns false, and nothing is written to memory or the DB.
        if (prodRole == null) {
            exit(this, METHOD, "prodRole was null.");
            return false;
        }

        boolean modified = false;

        ChangeRecordingSessionData sessionData = getSessionData();

        /*
         * Some production role values really represent an operation; they are mapped
         * to the resulting role derived from the current one.
         */
        if ("REMOVE_HYPERSWAP_MODE".equals(prodRole)) {

            try {
                String realProdRole = sessionData.getProductionRole();

                prodRole = removeHyperswapMode(realProdRole);
            } catch (Exception e) {
                // If the mapping fails, the error is logged and prodRole keeps the value passed
                // in.
                Log.exception(this, METHOD, e);
            }

        } else if ("REMOVE_MODE".equals(prodRole)) {
            try {
                String realProdRole = sessionData.getProductionRole();

                prodRole = removeMode(realProdRole);
            } catch (Exception e) {
                Log.exception(this, METHOD, e);
            }
        }

        // setProductionRole returns true only when the stored role actually changed.
        if (sessionData.setProductionRole(prodRole)) {
            modified = true;

            // The description comes from the current state under the new role.
            State sessState = getCopyRules().getState(getState(), prodRole);
            String description = "No Description Provided";
            if (sessState != null) {
                description = sessState.getDescription();
            }
            // log the session change event in a special session change event log
            SessionChangeEventLog.logSessionChange("StateMgr", METHOD, sessionName,  // id
                    getState(), // state
                    prodRole, // productionRole
                    operationOrEventName, // operation or event name
                    description // message
                    );
            //We need to clear the last processed event since the production role has now changed.
            resetLastProcessedEvent();
        }

        /*
         * Push the production role to the database.
         */
        SessionDBCmdHandler dbh = null;

        try {
            dbh = newSessionDBCmdHandler();
            // The role is written to the DB even when it did not change.
            dbh.updateSessionProductionRole(sessionName, prodRole);
        } catch (CSMDBException e) {
            Log.exception(this, METHOD, e);
        } finally {
            try {
                if (dbh != null) {
                    dbh.close();
                }
            } catch (CSMDBException e) {
                Log.exception(this, METHOD, e);
            }
        }

        // Only single-target sessions derive each sequence's base copy type from the production
        // role.
        if (!isMultiTargetRules()) {
            /*
             * Set the sequence base copy type based on the production role
             */
            synchronized (sequences) {
                for (SequenceWrapper sequence : sequences.values()) {
                    SequenceOptions so = getCopyRules().getSequence(sequence.getSequenceName()).getSequenceOption(getProductionRole());

                    // If the sequence has no option for this role, the sequence's "default" option
                    // is used instead.
                    if (so == null) {
                        trace(this, METHOD, "Could not find an option for the current prod role so using default");
                        so = getCopyRules().getSequence(sequence.getSequenceName()).getSequenceOption("default");
                    }

                    trace(this, METHOD, "sequenceType for sequence " + sequence.getSequenceName() + " is " + so.getSequenceType());
                    sequence.setBaseCopyType(so.getSequenceType(), prodRole);
                }
            }
        }

        exit(this, METHOD, "was modified: " + modified);
        return modified;
    }

    /**
     * returns true if the rules are multi-tgt rules
     */
    public boolean isMultiTargetRules() {
        // Any copy rules whose short name starts with "MT" are treated as multi-target.
        return getCopyRules().getShortName().startsWith("MT");
    }

    /**
     * Returns true if the short name of the copy rules is MT_MM_MM.
     */
    public boolean isMultiTargetMMRules() {
        if ("MT_MM_MM".equals(getCopyRules().getShortName())) {
            return true;
        }

        return false;
    }

    /**
     * Wrapper for getting SessionDBCmdHandler.
     */
    protected SessionDBCmdHandler newSessionDBCmdHandler() {
        // Subclasses can override this to supply a different handler.
        return new SessionDBCmdHandler();
    }

    /**
     * set the description for the session.
     *
     * @param description
     * @return true if the value changed, false if not.
     */
    public boolean setDescription(String description) {
        RMLog.log.entry(this, "setDescription", "description: " + description);

        ChangeRecordingSessionData sessionData = getSessionData();

        boolean modified = sessionData.setDescription(description);

        // Info and overview events are issued only when the description changed.
        if (modified) {
            throwSessionInfoEvent();
            throwSessionOverviewEvent();
        }

        RMLog.log.exit(this, "setDescription", "was modified: " + modified);
        return modified;
    }

    /**
     * set error found.
     *
     * @param exceptionFound
     * @return true if the value changed, false if not.
     */
    private boolean setExceptionFound(boolean exceptionFound) {
        RMLog.log.entry(this, "setExceptionFound", "boolean: " + exceptionFound);

        ChangeRecordingSessionData sessionData = getSessionData();

        boolean modified = sessionData.setErrorFound(exceptionFound);

        RMLog.log.exit(this, "setExceptionFound", "was modified: " + modified);
        return modified;
    }

    /**
     * set warning found
     *
     * @param warningFound
     * @return true if the value changed, false if not.
     */
    private boolean setWarningFound(boolean warningFound) {
        RMLog.log.entry(this, "setWarningFound", "boolean: " + warningFound);

        ChangeRecordingSessionData sessionData = getSessionData();

        boolean modified = sessionData.setWarningFound(warningFound);

        RMLog.log.exit(this, "setWarningFound", "was modified: " + modified);
        return modified;
    }

    /**
     * set recoverable.
     *
     * @param isRecoverable
     * @return true if the value changed, false if not.
     */
    protected boolean setRecoverable(boolean isRecoverable) {
        RMLog.log.entry(this, "setRecoverable", "boolean: " + isRecoverable);

        ChangeRecordingSessionData sessionData = getSessionData();

        boolean modified = sessionData.setRecoverable(isRecoverable);

        RMLog.log.exit(this, "setRecoverable", "was modified: " + modified);
        return modified;
    }

    /**
     * set Shadowing.
     *
     * @param isShadowing
     * @return true if the value changed, false if not.
     */
    private boolean setShadowing(boolean isShadowing) {
        RMLog.log.entry(this, "setShadowing", "boolean: " + isShadowing);

        ChangeRecordingSessionData sessionData = getSessionData();

        boolean modified = sessionData.setShadowing(isShadowing);

        RMLog.log.exit(this, "setShadowing", "was modified: " + modified);
        return modified;
    }

    protected boolean updateSessionHyperswapStatus()  {
        ChangeRecordingSessionData sessionData = getSessionData();

        // Returns true only if the hyperswap status stored in the session data changed.
        return sessionData.setHyperswapStatus(getSessionIOSStatus());
    }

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

public String getSessionIOSStatus() {
    	
    	final String METHOD = "getSessionIOSStatus";
    	entry(this, METHOD, getSessionName() );

    	String status = "off";    	           
        boolean allSequencesTurnedOff = true;
        boolean hyperSwapLoaded = false;
        boolean hyperSwapNotLoaded = false;
        boolean hardenedFreezeLoaded = false;
        boolean hardenedFreezeNotLoaded = false;
        boolean hyperSwapDisabled = false;
        
        // New rules read each sequence's recorded load state. Old rules infer the state from
        // production role markers and the copy rules options.
        if( isNewHyperSwapRules() ) {
        	// Cycle through the list of sequences to see what the status of each looks like..
        	synchronized(sequences) {
        		for( SequenceWrapper seq : sequences.values() ) {
    		    	trace(this, METHOD, "seq: " + seq.getSequenceName() + " loadState: " + seq.getIOSLoadState() );  
        			
            		SequenceInfo.IOSLoadState loadState = seq.getIOSLoadState();
            		if( !loadState.isTurnedOff() ) {            			
            			allSequencesTurnedOff = false;
            			// These branches are exclusive, so one sequence sets at most one flag. A
            			// hyperswap state never also marks hardened freeze.
            			if( loadState == SequenceInfo.IOSLoadState.HS_Disabled ) {
            				hyperSwapDisabled = true;
            			} else if( loadState.isHyperSwapLoaded() ) {
            				hyperSwapLoaded = true;
            			} else if( loadState.isHardenedFreezeLoaded() ) {
            				hardenedFreezeLoaded = true;
            			} else if( loadState == SequenceInfo.IOSLoadState.HS_Not_Loaded ||
            					   loadState == SequenceInfo.IOSLoadState.HS_Load_Issued ) {
            				hyperSwapNotLoaded = true;
            			} else if( loadState == SequenceInfo.IOSLoadState.HF_Not_Loaded ||
         				           loadState == SequenceInfo.IOSLoadState.HF_Load_Issued ) {
         				   hardenedFreezeNotLoaded = true;
            			}
            		}
        		}
        	}        
        } else {
            if( (getSessionData() != null && getProductionRole().indexOf("[hscmdavail]") != -1) || getProductionRole().indexOf("[hscapable]") != -1  ) {   
            	hyperSwapLoaded = true;
            	allSequencesTurnedOff = false;
            } else if (getCopyRules() instanceof MMHyperswapRules) {       	
             	String pRoleWithMode = getProductionRole();
            	allSequencesTurnedOff = false;
            	// While Preparing or Prepared with role H1*B or H2*B, hyperswap counts as loaded
            	// without looking at options.
            	if ( ("Preparing".equals(getState()) || "Prepared".equals(getState()))
            		  && ("H1*B".equals(pRoleWithMode) || "H2*B".equals(pRoleWithMode)) ) {
            		// HyperSwap seems loaded
            		hyperSwapLoaded = true;
            	} else {
            				   
	            	// Whatever is stored under "MMHYPER" must be an MMHyperswapOptions, or this
	            	// cast throws ClassCastException.
	            	Options option = getCopyRules().getOptions().get("MMHYPER");
	            	if (option!=null) {
	                    MMHyperswapOptions mmHSoption = (MMHyperswapOptions)option;
	            		if (!mmHSoption.isHyperswapEnabled()) {
	            			hyperSwapDisabled = true;      			
	            		} 
	            	} 
            	}
        
            	
            } else {
            	
            	boolean hyperswapSet = false;
            	for( Options option : getCopyRules().getOptions().values() ) {
            		if( option != null ) {        			
            			if( option instanceof MMHyperswapOptions ) {        				
            				MMHyperswapOptions mmHSOptions = (MMHyperswapOptions)option;        				
            				if( !mmHSOptions.isHyperswapEnabled() ) {
                				hyperSwapDisabled = true;
                			}
            			} else if (option instanceof HyperswapOptions) {
            				HyperswapOptions hsOption = (HyperswapOptions)option;
            				if (hsOption.isSet()) {
            					hyperswapSet = true;
            					allSequencesTurnedOff = false;
	            				// Without a session record we can't determine if the 
	            				// capabilities are loaded so we will say they're not loaded.
            					hyperSwapNotLoaded = true;
            				}
            			} else if( option instanceof ZOSHardenedFreezeOption ) {
            				ZOSHardenedFreezeOption hfOption = (ZOSHardenedFreezeOption)option;
            				if( hfOption.isSet() ) {
            					allSequencesTurnedOff = false;
            					// This reads the field, not the local of the same name declared
            					// above. The result is written to the local.
            					if( this.hardenedFreezeLoaded ) {
            						hardenedFreezeLoaded = true;
            					} else {
            						hardenedFreezeNotLoaded = true;
            					}
            				}
            			}
            		}
            	}
            	
            	// If the HS option wasn't set then HS is not reported as disabled
            	if (hyperswapSet==false) {
            		hyperSwapDisabled = false;
            	}
            }
        }
        
        // Precedence is off, then hs loaded, then hs disabled, then hs not loaded, then hf alone.
        // For example, with one sequence HS_Disabled and another hardened-freeze loaded, the
        // result is "hs disabled hf loaded".
        if( allSequencesTurnedOff ) {
        	status = "off";
        } else if( hyperSwapLoaded ) {
        	if( hardenedFreezeLoaded ) {
        		status = "hs and hf loaded";
        	} else if( hardenedFreezeNotLoaded ) {
        		status = "hs loaded hf not loaded";
        	} else {
        		status = "hs loaded";
        	}
        } else if( hyperSwapDisabled ) {
    		if( hardenedFreezeLoaded ) {
    			status = "hs disabled hf loaded";
    		} else if( hardenedFreezeNotLoaded ) {
    			status = "hs disabled hf not loaded";
    		} else {
    			status = "hs disabled";
    		}
    	} else if( hyperSwapNotLoaded ) {
    		if( hardenedFreezeLoaded ) {
    			status = "hs not loaded hf loaded";
    		} else if( hardenedFreezeNotLoaded ) {
    			status = "hs not loaded hf not loaded";
    		} else {
    			status = "hs not loaded";
    		}
    	} else if( hardenedFreezeLoaded ) {
    		status = "hf loaded";
    	} else if( hardenedFreezeNotLoaded ) {
    		status = "hf not loaded";
    	}
        
        exit( this, METHOD, status );
        
        return status;
    }
    
    public void updateSequenceCopyType( String sequenceName, String copyType ) {
    	synchronized( sequences ) {
    		// The sequence must already be registered. An unknown name throws
    		// NullPointerException.
    		SequenceWrapper wrapper = sequences.get(sequenceName);
    		wrapper.updateBaseCopyType(copyType);
    	}
    }
    
    public void updateSequenceCopyType( String sequenceName, CmdFlags flags ) {
    	synchronized( sequences ) {
    		// The sequence must already be registered. The current production role is passed so
    		// the copy type can be derived from it.
    		SequenceWrapper wrapper = sequences.get(sequenceName);
    		wrapper.updateBaseCopyType(flags, getProductionRole() );
    	}
    }
    
    /**
     * The check and the set happen together under the sequences lock. The state changes only if
     * the current value is one of the expected values. An empty expected list always returns
     * false.
     */
    public boolean compareAndSetIOSStateForSequence(String sequenceName, SequenceInfo.IOSLoadState value, SequenceInfo.IOSLoadState ...expected ) {
    	synchronized( sequences ) {
    		// Get the current IOS state
	    	SequenceWrapper info = sequences.get(sequenceName);
	    	// The sequence must already be registered. An unknown name throws
	    	// NullPointerException.
	    	SequenceInfo.IOSLoadState current = info.getIOSLoadState();
	    	
	    	for( SequenceInfo.IOSLoadState ils : expected ) {
	    		if( ils == current ) {
	    			info.setIOSState(value);
		    		return true;
	    		}
	    	}
	    	return false;
    	}
    }    

	/**
	 * Event handling order: auto restart volume check, prepared handling, hyperswap role handling,
	 * clearing waiting status, suspend renaming, rule lookup, IOS bypass, duplicate check, then
	 * state change or locked operation. FRRCompleteEvent falls straight through to the empty
	 * result.
	 */
	protected ProcessEventResult processEvent(PairLocal pair,
			                               DriverLocal driverLocal, StateChangeEvent driverEvent, boolean failIfLockAlreadyExists) throws SessionLockExistsException {
		final String METHOD = "processEvent";
		entry(this, METHOD, "event: ****[" + driverEvent.getEventName() + "]**** sequence: " + driverEvent.getSequenceName() +" session: " + sessionName + " (" + driverEvent + ")" );
		SessionMgr cmdProcessor = null;
		boolean notify = false;
		boolean runOperationCalled = false;
		boolean autorestartevent = false;

		// FRR complete events are not processed here
		if(!(driverEvent instanceof FRRCompleteEvent)) {
			String sequenceName = getSequenceNameFromEvent(driverEvent);
			
			trace(this, METHOD, "this was a regular event: " 
					+ driverEvent.getEventName() + " production Role is " + getProductionRole()
	   			    + ", sequenceName = " + sequenceName);
			
			// Only SVCMMDriver drivers are checked here. Setting autorestartevent lets a later
			// failed operation raise the auto restart failed event.
			if("UNEXPECTED Suspend".equals(driverEvent.getEventName()) && driverLocal!=null) {
		    	// Special handling: on an unexpected suspend, check whether all volumes are online
		    	// so that the session can be auto restarted.
				if (driverLocal.getCgInfo() instanceof SVCMMDriver) {
		    		autorestartevent = true;        		

	    			SVCMMDriver control = (SVCMMDriver)driverLocal.getCgInfo();                
	    			trace(this, METHOD, "invoke allVolumesOnline on driver");
	    			
	    			try {
	    				Boolean volsOnline = control.allVolumesOnline();
	    				// A null result unboxes into a NullPointerException. The catch below
	    				// handles that like any other failure and continues with the auto restart.
	    				if(!volsOnline) {
	    	        		RMCmdResult cmdResult = new RMCmdResult("IWNR2759W",  new String[]{sessionName});
	    	        		cmdResult.setSession(sessionName);
	    	        		Log.message(this,  METHOD, cmdResult);		
	    	        		throwSessionAutoRestartFailedEvent();
	    	        		trace(this, METHOD, "Auto restart on a suspend was requested for session " + sessionName + " but some volumes were found to be offline." );
	    	        		Log.keyEvent(this, METHOD, "*************************** AutoRestart Failed...forcing log package *********************", sessionName);
	    	        		
	    	        		CSM.getCSM().getSessionManager().makeLogPackageNoPermissionCheck();
	    	        		
	    	        		Log.keyEvent(this, METHOD, "*************************** AutoRestart Failed...forcing log package complete *********************", sessionName);
	    	        		RMLog.log.exit(this, METHOD);
	    	        		// This path returns null rather than a ProcessEventResult, so callers
	    	        		// must accept null.
	    	        		return null;
	    	        	}
	    			
	    			} catch (Exception e) {
	    				Log.exception(this, METHOD, e);
	    				trace(this, METHOD, "Could not determine online status of volumes, continuing with auto restart.");
	    			}  	
				}
	    	}
	    	
			// ALL_PREPARED events are somewhat magic because they are issued by the
			// CG driver.  Other events from the CG will be mapped through
			// copy rules.
			if (driverEvent.isAllPreparedEvent()) {
				trace(this, METHOD, "All Prepared for " + sequenceName);
				processPreparedEvent(driverEvent);
			}
			
			// Handle hyperswap related production role, now that state is changed
			if (null!=sequenceName && (hasHyperswapConfigBeenLoaded(sequenceName) && getSequenceInfo(sequenceName).getIOSLoadState()==SequenceInfo.IOSLoadState.HS_Cmd_Available 
	    			|| getSequenceInfo(sequenceName).getIOSLoadState()==SequenceInfo.IOSLoadState.HS_Capable)) {
				
				
				// ALL_SUSPENDED events are somewhat magic because they are issued by the
				// CG driver. Update production role and issue IOS command as required
				if (driverEvent.isAllSuspendedEvent()) {
					trace(this, METHOD, "isAllSuspendedEvent for " + sequenceName);
					processAllSuspendedEvent(driverEvent);
				}
				// ALL_TARGETS_AVAIL events are somewhat magic because they are issued by the
				// CG driver. Update production role and issue IOS command as required
				if (driverEvent.isAllTargetAvalaibleEvent()) {
					trace(this, METHOD, "isAllTargetAvalaibleEvent for " + sequenceName);
					processAllTargetAvailableEvent(driverEvent);
				}
			}
			

			// If this event is the one a waiting status message was set for, or it clears
			// that message, remove the status message.
			StatusMessage message = getStatusMessage(sequenceName);
			if (message != null && message instanceof WaitingForRolePairStateStatusMessage) {
				WaitingForRolePairStateStatusMessage waitingMessage = (WaitingForRolePairStateStatusMessage) message;
				boolean removedMessage = false;
				if (driverEvent.getEventName().equals(waitingMessage.getEventName())) {
					trace(this, METHOD, "Removing status message because event has arrived: " + message);
					removeStatusMessage(message);
					removedMessage = true;
				}
				if (waitingMessage.doesEventClearMessage(driverEvent.getEventName())) {
					trace(this, METHOD, "Event clears message " + message + " - removing");
					removeStatusMessage(message);
					removedMessage = true;
				}
				// Progress is updated once, even if both the arrival check and the clear check
				// matched.
				if (removedMessage) {
					updateSequenceProgress(sequenceName);
				}
			}
			
			// For multi-target MM rules, when a suspend happens, we rename the event name (UNEXPECTED Suspend) to
			// be specific to the target.
			String eventName = driverEvent.getEventName();
			if ( "UNEXPECTED Suspend".equals(driverEvent.getEventName()) && 
					this.isMultiTargetMMRules()) {
				if( driverEvent.getSequenceName() != null ) {
					// The sequence name is appended with no separator. For example, sequence "S1"
					// gives "UNEXPECTED SuspendS1". The event's own sequence name is preferred
					// over the driver's.
					eventName = "UNEXPECTED Suspend" + driverEvent.getSequenceName();
				} else if( driverLocal != null ) {
					eventName = "UNEXPECTED Suspend" + driverLocal.getSequenceName();
				} else {
					RMLog.log.warning (this, METHOD, "Driver & Sequence are null");
				}
				RMLog.log.info(this, METHOD, eventName );
			}
			
			// The state and event are looked up before locking, so events this state has no rule
			// for are turned away without taking the lock.
			com.ibm.csm.common.policy.State state = copyRules.getState(getState(), getProductionRole());
			trace(this, METHOD, "Session's state is " + state.getName());

			// Before the lock, find the event in the copy rules for the current state
			// so that we know this session cares about the event.
			Event event = state.getEvent(eventName);
			if (event != null && event.areConditionalCmdsUsed()) {
				RMLog.log.info(this, METHOD, "Checking for event:" + eventName);
				event = determineUserEvent(event);
			}
			
			boolean isThisAHyperSwapEvent = isHyperswapEvent(driverEvent);
			
			// Let's just make sure that we aren't processing a Hyperswap event and have
			// the event conflict 
			if( isNewHyperSwapRules() && isThisAHyperSwapEvent ) {
				if( event != null ) {				
					Log.error(this, METHOD, "NOTICE: This HyperswapAction has an event in the rules!");
				}
				// We don't need a Lock for IOS events.
				processIOSEvent(driverEvent);

				return new ProcessEventResult();
			}
			
			if (event == null) {	
				// the event doesn't exist for this state
				return handleUndefinedCopyRulesEvent(driverEvent);
			}

			// Duplicates are keyed by session state, production role and event name. An identical
			// key is skipped unless the event allows retry.
			LastProcessedEvent lpe = new LastProcessedEvent(getState(),
			                                                getProductionRole(),
			                                                event.getName(),
			                                                "none" );
			if (!event.doesEventAllowRetry() && lastProcessedEvent.equals(lpe)) {
				RMLog.log.exit(this, METHOD, "Just processed the event for state " + getState() +
				                                    " productionRoles " + getProductionRole() +
				                                    " and event Name " + event.getName() + " ... will not process it again");
	            return new ProcessEventResult(notify, runOperationCalled);
			}

			Log.keyEvent(this, METHOD, "processing event ***********[" + event.getName() + "]***********", sessionName );
			
			cmdProcessor = getSessionMgr();
			
			if (event instanceof SessionStateChangeEvent) {
				// The only difference between the below and the event path is that we don't lock the session before 
				// proceeding
				setLastProcessedEvent(lpe);
				boolean changeState = true;
				SessionStateChangeEvent sce = (SessionStateChangeEvent) event;
				// Don't change the state if the heartbeat is off
				if (sce.ifHeartbeatOn && doesHardwareHaveHeartbeat()) {		
					String heartbeatSetting = SessionDBCmdHandler.findHeartbeatSetting();
					if (heartbeatSetting.equals("off")) {
						RMLog.log.trace(this, METHOD, "not changing state cause heartbeat is off");
						changeState = false;
					}
				}
				// The production role still changes when the heartbeat check blocks the state
				// change. Only the state change sets notify.
				if( sce.changeProductionRole() ) {
					changeProductionRole( sce.getNewProductionRole(), sce.getName() );
				}
				if( changeState ) {							
					changeSessionState(sce.getNewSessionState(), false, sce.getName());
					notify = true;
				}
			} else {
				String sourceID = null;
				String targetID = null;
				if( pair != null ) {
					sourceID	= pair.getSourceID();
					targetID	= pair.getTargetID();
				}
				
				// Currently for both old and new rules messages are the same
				RMCmdResult results = new RMCmdResult("IWNR1132I", new String[]{event.getName(), sourceID, targetID } );
				
				boolean lockheld = false;
				try {
					// The non-blocking attempt comes first, so the caller can choose between
					// failing at once and waiting.
					lockheld = getSessionLock().tryLock();
					
					if (!lockheld) {
						if( failIfLockAlreadyExists ) {
							RMLog.log.trace(this, METHOD, "Lock already exists: " + getSessionLock().status());	
							// Clearing the last processed event means a later delivery of this
							// same event is not dropped as a duplicate.
							lastProcessedEvent = new LastProcessedEvent();
							throw new SessionLockExistsException();
						} else {
							// Otherwise wait for the lock and continue on.
							getSessionLock().lockSession();
							lockheld = true;
						}
					}
				
					// The session state is looked up again after the lock is taken, because it may
					// have changed while this thread waited. The event lookup and the duplicate
					// check below are repeated for the same reason.
					state = copyRules.getState(getState(), getProductionRole());
					RMLog.log.trace(this, METHOD, "After lock, session's state is " + state.getName());
	
					// Now we have the lock... we check again to make sure that we still get the latest event
					event = state.getEvent(eventName);
					if (event != null && event.areConditionalCmdsUsed()) {
						RMLog.log.info(this, METHOD, "Checking for event:" + eventName);
						event = determineUserEvent(event);
					}
					
					// We still failed to find an event matching this action
					if (event == null) {	
						return handleUndefinedCopyRulesEvent(driverEvent);					
					}
					
					// So we check again if the event had been recently run
					lpe = new LastProcessedEvent(getState(),
					                             getProductionRole(),
					                             event.getName(),
					                             "none" );
					if (!event.doesEventAllowRetry() && lastProcessedEvent.equals(lpe)) {
									RMLog.log.exit(this, METHOD, "After getting session lock: Just processed the event for state " + getState() +
									                                    " productionRoles " + getProductionRole() +
									                                    " and event Name " + event.getName() + " ... will not process it again");
						return new ProcessEventResult(notify, runOperationCalled);
					}
	
					setLastProcessedEvent(lpe);
					// In Defined, the event is still recorded as processed, but no operation is
					// run.
					if (!getState().equals("Defined")) {
					    Date cmdDate = new Date();
					
		    			try {
		    				// This is set before the call, so it stays true even when runOperation
		    				// throws.
		    				runOperationCalled = true;
		    				
		    				OperationResult opResults = cmdProcessor.runOperation(this, event, cmdDate);
		    				if (opResults.isError()) {
		    					results.setMsgKey("IWNR1134E");
		    					results.setInserts(new String[]{event.getName(), sourceID, targetID, } );
		    					// The auto restart failure event is raised only when runOperation
		    					// returns an error result, and only for the unexpected suspend on
		    					// an SVCMMDriver.
		    					if (autorestartevent) {
		    						throwSessionAutoRestartFailedEvent();
		    					}
		    				}
		    			} catch (RMOperationFatalException rmofe) {
		    				RMLog.log.exception(this, "fatal error performing operation", rmofe);
		    				Collection<CmdResult> allResults = rmofe.getCmdResults();
		    				// The exception's own message is added to the command results it
		    				// carries.
		    				allResults.add(new CmdResult(rmofe.getMessageID(), rmofe.getInserts(), cmdDate));
		    				results.setMsgKey("IWNR1134E");
		    				results.setInserts(new String[]{event.getName(), sourceID, targetID, } );
		    			}	        	  
					}
					else {
						RMLog.log.trace(this, METHOD, "session state is DEFINED..don't process the event after all");
					}
				} catch (Exception e) {
					// Any failure clears the duplicate record so the event can be processed again.
					// The finally block still releases the lock.
					lastProcessedEvent = new LastProcessedEvent();
					RMLog.log.exception(this, METHOD, e);
				} finally {
					// The lock is released only if it was taken. This also covers the early
					// returns inside the try.
					if (lockheld) {
						getSessionLock().unlockSession();
					}
				}
			}
		}
		RMLog.log.exit(this, METHOD);
		return new ProcessEventResult(notify, runOperationCalled);
	}	
	
	/**
	 * This resolves an event that uses conditional commands to the concrete event that should run.
	 */
	private Event determineUserEvent(Event theEvent) {
		final String METHOD = "determineUserEvent";
		
		// Tracing here is off unless this configuration key is set to true.
		boolean debug = CSMConfiguration.get("com.ibm.csm.server.session.statesmgr.StateMgr.getAvailableCommands.debug", false);
		
		if (debug) trace(this, METHOD, theEvent.getName());
		
		Event retEvent = null;
		
		if (theEvent.getConditionalEvents() == null) { // no conditional events...switch on event itself 
			if (debug) trace(this, METHOD, "no conditional events switch on event itself");	
			retEvent = switchOnEvent(theEvent);
		} else {
			for (Event event:theEvent.getConditionalEvents()) {
				if (debug) trace(this, METHOD, "conditional events found swith on conditional event " + event.toString());	
				retEvent = switchOnEvent(event);
				// This returns the conditional event itself, not the result of switchOnEvent. If
				// the conditional list is empty or none match, the result is null.
				if (retEvent != null) return event;
			}
		} 
		return retEvent;
	}
    
    /**
     * Returns the event only when every conditional in its list holds for the current role pair
     * modes, otherwise null. An empty conditional list leaves useEvent true, so the event is
     * returned.
     */
    private Event switchOnEvent(Event event) {
        final String METHOD = "switchOnEvent" ;
        // The debug flag is read on every call.
        boolean debug = CSMConfiguration.get("com.ibm.csm.server.session.statesmgr.StateMgr.getAvailableCommands.debug",false);
        if( debug ) trace( this, METHOD, event.getName() + " " + event.getConditionalStatement() );
        UserCommand.CmdConditional[] conditionalList = event.getConditionalStatement();
        boolean useEvent = true;
        /*
         * If any one of the conditional statements returns false then we move to the next event.
         */
        for ( UserCommand.CmdConditional conditionalStatement : conditionalList) {
        	if( debug ) trace( this, METHOD, "checking conditional: " + conditionalStatement );
            switch (conditionalStatement) {
            // Role pairs are named as "H1-H2" style strings. MM and GC conditions test the mode of
            // the named pair.
            case H1H2GC : useEvent = isRolePairInGCMode("H1-H2");
                break;
            case H1H2MM : useEvent = isRolePairInMMMode("H1-H2");
                break;
            case H1H3GC : useEvent = isRolePairInGCMode("H1-H3");
                break;
            case H1H3MM : useEvent = isRolePairInMMMode("H1-H3");
                break;
            case H2H3MM : useEvent = isRolePairInMMMode("H2-H3");
                break;
            case H2H3GC : useEvent = isRolePairInGCMode("H2-H3");
                break;
            case H1H2GC_H1H3GC : useEvent = (isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H1-H3"));
                break;
            case H1H2MM_H1H3MM : useEvent = (isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H1-H3"));
                break;
            case H1H2GC_H2H3GC : useEvent = (isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H2-H3"));
                break;
            case H1H2MM_H2H3MM : useEvent = (isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H2-H3"));
                break;
            case H1H3GC_H2H3GC : useEvent = (isRolePairInGCMode("H1-H3") && isRolePairInGCMode("H2-H3"));
                break;
            case H1H3MM_H2H3MM : useEvent = (isRolePairInMMMode("H1-H3") && isRolePairInMMMode("H2-H3"));
                break;
            case H1H2GC_H1H3MM : useEvent = (isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H1-H3"));
                break;
            case H1H2MM_H1H3GC : useEvent = (isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H1-H3"));
                break;
            case H1H2GC_H2H3MM : useEvent = (isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H2-H3"));
                break;
            case H1H2MM_H2H3GC : useEvent = (isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H2-H3"));
                break;
            case H1H3GC_H2H3MM : useEvent = (isRolePairInGCMode("H1-H3") && isRolePairInMMMode("H2-H3"));
                break;
            case H1H3MM_H2H3GC : useEvent = (isRolePairInMMMode("H1-H3") && isRolePairInGCMode("H2-H3"));
                break;
            case H1H2_SHADOWING: useEvent = isRolePairShadowing("H1-H2");
                break;
            case H1H3_SHADOWING: useEvent = isRolePairShadowing("H1-H3");
                break;
            case H1I3_SHADOWING: useEvent = isRolePairShadowing("H1-I3");
                break;
            case H2H3_SHADOWING: useEvent = isRolePairShadowing("H2-H3");
                break;
            case H2I3_SHADOWING: useEvent = isRolePairShadowing("H2-I3");
                break;
            case H1H2_SHADOWING_GC: useEvent = (isRolePairShadowing("H1-H2") && isRolePairInGCMode("H1-H2"));
                break;
            case H1H3_SHADOWING_GC: useEvent = (isRolePairShadowing("H1-H3") && isRolePairInGCMode("H1-H3"));
                break;
            case H2H3_SHADOWING_GC: useEvent = (isRolePairShadowing("H2-H3") && isRolePairInGCMode("H2-H3"));
                break;
            case H1H2_SHADOWING_MM: useEvent = (isRolePairShadowing("H1-H2") && isRolePairInMMMode("H1-H2"));
                break;
            case H1H3_SHADOWING_MM: useEvent = (isRolePairShadowing("H1-H3") && isRolePairInMMMode("H1-H3"));
                break;
            case H2H3_SHADOWING_MM: useEvent = (isRolePairShadowing("H2-H3") && isRolePairInMMMode("H2-H3"));
                break;
            case H1H2_NOT_SHADOWING: useEvent = isRolePairNotShadowing("H1-H2");
                break;
            case H1H3_NOT_SHADOWING: useEvent = isRolePairNotShadowing("H1-H3");
                break;
            case H1I3_NOT_SHADOWING: useEvent = isRolePairNotShadowing("H1-I3");
                break;
            case H2H3_NOT_SHADOWING: useEvent = isRolePairNotShadowing("H2-H3");
                break;
            case H2I3_NOT_SHADOWING: useEvent = isRolePairNotShadowing("H2-I3");
                break;
            // True when the sequence is not limited to GC-only mode.
            case H1J3_GCONLYMODE_IS_DISABLED : useEvent = !this.isSequenceGCModeOnly("H1-J3");
            	break;
            case H2J3_GCONLYMODE_IS_DISABLED : useEvent = !this.isSequenceGCModeOnly("H2-J3");
        		break;
            case SESS_START_ROLE_H1 : useEvent = "H1".equals( this.getCopyRules().getStartingProductionRole() );
            	break;
            case SESS_START_ROLE_H2 : useEvent = "H2".equals( this.getCopyRules().getStartingProductionRole() );
        		break;
            case SESS_START_ROLE_H3 : useEvent = "H3".equals( this.getCopyRules().getStartingProductionRole() );
            	break;
            case H1J3_GM_LEG_SUSPENDED : useEvent = this.isSequenceGMLegSuspended("H1-J3");
            	break;
            case H2J3_GM_LEG_SUSPENDED : useEvent = this.isSequenceGMLegSuspended("H2-J3");
        		break; 
            case H1J3_GM_LEG_NOT_SUSPENDED : useEvent = ! this.isSequenceGMLegSuspended("H1-J3");
        		break;
            case H2J3_GM_LEG_NOT_SUSPENDED : useEvent = ! this.isSequenceGMLegSuspended("H2-J3");
        		break;
            // True only while the first-pass poller is not running.
            case FIRSTPASSPOLLERNOTRUNNING : useEvent = ! this.isFirstPassPollerRunning();
            	break;
            // Any conditional not handled above rejects the event.
            default: useEvent = false;
                break;
            }
            // Conditionals are combined with AND, so the first false one ends the loop.
            if ( useEvent == false ) { // if one is false, we already know the state.
            	break;
            }
        }
        if ( useEvent ) {
        	return event;
        } else {
        	return null;
        }
    }
    /**
     * Do the hardware types in the session all have a heartbeat?
     * @return true if all hardware types in the session have a heartbeat
     */
    protected boolean doesHardwareHaveHeartbeat() {
        // this is false if the session has no hardware types or contains any SVC like or XIV device
        String[] hardwareTypes = getSessionData().getHardwareTypes();
        // A null or empty type list counts as no heartbeat, as does any SVC-type or XIV device.
        if ((hardwareTypes == null) || (hardwareTypes.length == 0)) {
            return false;
        }
        for (String h : getSessionData().getHardwareTypes()) {
            if ( SVCUtils.isSVCDeviceType(h)) {
                return false;
            }
            if ("XIV".equalsIgnoreCase(h)){
                return false;
            }
        }
        return true;
    }
    

    private String getSequenceNameFromEvent(StateChangeEvent event) {
        final String METHOD = "getSequenceNameFromEvent";
        String name = event.getEventName(); // Get the event name
        try {
            if ((null != name) && (name.contains("-"))) {
                // Keeps the two characters on each side of the first dash, so "StartH1-H2" (dash
                // at index 7) gives substring(5, 10) = "H1-H2". A dash in the first two positions,
                // or fewer than two characters after it, throws StringIndexOutOfBoundsException,
                // which is caught below.
                name = name.substring(name.indexOf("-") - 2, (name.indexOf("-") + 3));
                        	
            } else {
                name = null;
            }
        } catch (NumberFormatException nfe) {
        	name = null;
        } 
        catch (StringIndexOutOfBoundsException sioobe) {
        	name = null;
        }
        // Without a usable dash in the event name, the event's own sequence name is used instead.
        if (null == name) {
        	return event.getSequenceName();	
        } else {
        	return name;
        }
    }
    /**
     * get production role
     * @return production role
     */
    public String getProductionRole() {
        return getSessionData().getProductionRole();
    }
    /**
     * get active host location
     * 
     * @return active host location
     */
    public String getActiveHostLocation() {
        String prodRole = getProductionRole();
        return splitOffHostFromMode(prodRole);
    }
    /**
     * remove the mode component from the production role
     * @param prodRole original production role
     * @return only the host 
     */
    private String splitOffHostFromMode(String prodRole) {
        String value = prodRole;
        // Splits on a literal '*', so "H1*x" gives "H1". A role of just "*" splits to an empty
        // array, and the original value is then kept.
        String prodRoleSplit[] = prodRole.split("\\*");
        if (prodRoleSplit.length != 0) {
            value = prodRoleSplit[0];
        }
        return value;
    }
    protected String removeHyperswapMode(String prodRole) {
        // Strips the bracketed flags, then one trailing '*'. For example, "H1*[hscapable]" becomes
        // "H1*" and then "H1".
        String newProdRole = prodRole.replaceAll("(\\[hscmdavail\\])|(\\[hscapable\\])|(\\[disconnected\\])","");
        if (newProdRole.endsWith("*")) {
            newProdRole = newProdRole.substring(0, newProdRole.length() - 1);
        }
        return newProdRole;
    }
    /**
     * removes the mode suffix from an active production role
     * @param prodRole original production role
     * @return the production role without the runtime modification flag
     */
    protected  String removeMode(String prodRole) {
        // Drops the first '*' and everything after it, so "H1*[hscmdavail]" becomes "H1".
        String newProdRole = prodRole.replaceAll("[*].*","");
        if (newProdRole.endsWith("*")) {
            newProdRole = newProdRole.substring(0, newProdRole.length() - 1);
        }
        return newProdRole;
    }
    /**
     * Get session name
     * @return the name
     */
    public String getSessionName() {
        return sessionName;
    }
    /**
     * Get the status of this session
     * @return the status
     */
    @Override
    public int getStatus() {
        return getSessionData().getStatus();
    }
    /**
     * add a disconnected box
     * @param box - name to a disconnected box
     * @pre none
     * @post the box is added to disconnectedBoxes
     */
    public void addDisconnectedBox(String box) {
    	RMLog.log.entry(this, "addDisconnectedBox", box);
        // Adding a box that is already present changes neither set, but status and events are
        // still refreshed.
        disconnectedBoxes.add(box);
        // Find the rolepairs this box is associated with and add to the disconnectedRolePairs list
        //
        Collection<String> boxCollection = new ArrayList<String>();
        boxCollection.add(box);
        Collection<String> rolePairs = Repository.driver.findDriverRolePairsByBox(boxCollection,sessionName);
        for( String rp : rolePairs ) {
        	RMLog.log.trace(this, "addDisconnectedBox", rp );
        }
        disconnectedRolePairs.addAll( rolePairs);
        // Status is recomputed only after both sets are updated, and the info and overview events
        // are thrown after that, so they carry the new status.
        setStatus();
        this.throwSessionInfoEvent();
        this.throwSessionOverviewEvent();
        RMLog.log.exit(this, "addDisconnectedBox", box);
    }

    /**
     * remove a disconnected box
     * @param box - name to a disconnected box
     * @pre none
     * @post the box is removed from disconnectedBoxes
     */
    public void removeDisconnectedBox(String box) {
    	RMLog.log.entry(this, "removeDisconnectedBox", box);
    	disconnectedBoxes.remove(box);
        // The pairs are rebuilt from all boxes still disconnected, not reduced by this box's
        // pairs. A role pair shared with another disconnected box must stay in the set.
        disconnectedRolePairs.clear();
        Collection<String> rolePairs = Repository.driver.findDriverRolePairsByBox(disconnectedBoxes,sessionName);
        for( String rp : rolePairs ) {
        	RMLog.log.trace(this, "addDisconnectedBox", rp );
        }
        disconnectedRolePairs.addAll( rolePairs);
        setStatus();
        this.throwSessionInfoEvent();
        this.throwSessionOverviewEvent();
        RMLog.log.exit(this, "removeDisconnectedBox", box);
    }
    
    /**
     * consolidate the site list and site to role mapping to SessionSite objects
     */
    public void buildSessionSites() {
    	RMLog.log.entry(this, "buildSessionSites");
        ArrayList<SessionSite> sites = new ArrayList<SessionSite>();
        SessionSiteRoleMap[] sitesAndRoles = copyRules.getSessionSites();
        for (int i = 0;i < sitesAndRoles.length; i++) {
            SessionSite sessionSite = new SessionSite(sitesAndRoles[i].getSiteName(),sitesAndRoles[i].getRoleNames());
            Hashtable<Integer, String> locHash = new Hashtable<Integer, String>(); 
            try
            {
                Collection<SiteLocation> locationCollection = SessionDBCmdHandler.findLocationsForSessionSite(sessionName, sessionSite.getName());
                Iterator<SiteLocation> locations =  locationCollection.iterator();
                while (locations.hasNext()) {
                	SiteLocation location = locations.next();
                	// Locations with a null site name are left out of the map.
                	if (location.getSiteName() == null) {
                		RMLog.log.error(this, "buildSessionSites","Some how the site name was set to null");
                	} else {
                		locHash.put(location.getSitelocationID(),location.getSiteName());
                	}
                }
            } catch (Exception e) {
                RMLog.log.exception(this, "buildSessionSites: site " + sitesAndRoles[i].getSiteName() + " names failed to load", e);
            }
            sessionSite.setLocations(locHash);
            sites.add(sessionSite);
        }
        // Replaces the whole array, so callers holding the previous array keep the old sites.
        sessionSites = sites.toArray(new SessionSite[sites.size()]);
        RMLog.log.exit(this, "buildSessionSites");
    }
    
    /**
     * Update the siteLocation table with a new locationName
     * @param siteName
     * @param locationID
     * @param locationName
     */
    public void modifySiteLocationName(String siteName, int locationID, String locationName) {
    	RMLog.log.entry(this, "modifySiteLocationName","siteName:" + siteName + " locationID: " + locationID + "locationName:" + locationName);
        SessionSite ss;
    	// Requires buildSessionSites to have run. Only the first site with a matching name is
    	// updated, and an unknown site name changes nothing.
    	for (int i = 0;i < sessionSites.length; i++) {
            if (sessionSites[i].getName().equals(siteName)) {
                ss = sessionSites[i];	
                ss.setLocationName(locationID, locationName);
                break;
            }
        }
    	RMLog.log.exit(this, "modifySiteLocationName");
    }
    /**
     * Get site by session
     * @return session site array
     */
    public SessionSite[] getSessionSites() {
        return (sessionSites);
    }
    /**
     * get an enumeration of locations covered by a copy plan role
     * @param roleName
     * @return enumeration of locations
     * @pre sessionSites has been initialized
     */
    public Enumeration<Integer> getLocationsByRole(String roleName) {
        // Returns the location IDs of the first site whose roles include roleName, or null when no
        // site carries the role.
        SessionSite ss;
        for (int i = 0;i < sessionSites.length; i++) {
            ss = sessionSites[i];
            String[] roles = ss.getRoles();
            for (int j = 0; j < roles.length; j++) {
                if (roles[j].equals(roleName)) {
                    Hashtable<Integer, String> lhash = ss.getLocationsMap();
                    return lhash.keys();
                }
            }
        }
        return null;
    }
    
    /**
     * Read from session data on each call.
     */
    public int getNumCopysets() {
        return getSessionData().getCopySetCount();
    }
    /**
     * get disconnected boxes
     * @return disconnected boxes
     */
    public Set<String> getDisconnectedBoxes() {
        // Returns the live synchronized set itself. Iterating it requires synchronizing on the
        // set.
        return disconnectedBoxes;
    }
    
    public String[] getHwTypes() {
        return getSessionData().getHardwareTypes();
    }
    
    /**
     * A state that the copy rules cannot resolve counts as not transitioning.
     */
    public boolean isTransitioning() {
        State state = getCopyRules().getState(getState(), getProductionRole());
        if (state != null && state.isTransitioningState()) return true;
        return false;
    }
    /**
     * method to add the Action path to the runningActionList.  This method will only add the action iff it's not already in the list
     * @param actionName String Action name and path (runningActionPath|alternateID|command)
     * @return boolean value true if the Action passed is successfully added, false if no
     */
    public boolean addRunningAction(String actionName) {
    	final String METHOD = "addRunningAction";
    	entry( this, METHOD,"entering addRunningAction for actionname " + actionName );
        if (actionName == null) {
            exit( this, METHOD, "action specified is null" );
            return false;
        }
        // A name already in the set is refused, so the same action path cannot be registered twice
        // while it runs.
        boolean added = runningActionList.add(actionName);
        exit( this, METHOD, "Added = " + added );
        return added;
    }
    /**
     * method to remove the action path from the runningActionList.  If you call this with a path that doesn't exist, it just return true/false for removed
     * @param  actionName String Action name and path (runningActionPath|alternateID|command)
     * @return boolean value true if the Action passed is successfully removed, false if no
     */
    public boolean removeRunningAction(String actionName) {
    	final String METHOD = "removeRunningAction";
    	entry( this, METHOD, "Action: " + actionName );
        if (actionName == null) {
        	exit( this, METHOD, "Null action name" );
            return false;
        }
        // Removing a name that is not in the set returns false and changes nothing.
        boolean removed = runningActionList.remove(actionName);
        exit( this, METHOD, "Removed = " + removed );
        return removed;
    }
    public boolean isRunningActions() {
        return !runningActionList.isEmpty();
    }
    public boolean addRunningCommand(Command cmd) {
        return addRunningCommand(cmd,null);
    }
    public boolean addRunningCommand(Command cmd,String cmdName) {
        if( noMoreCommandsAllowed ) {}
        if (cmd == null) return false;
        cmd.setStartTime();
        cmd.setCmdName(cmdName);
        return runningCommands.add(cmd);
    }
    private boolean noMoreCommandsAllowed = false;
    
    public void waitForRunningCommands( long timeout,TimeUnit unit ) {
        final String METHOD = "waitForRunningCommands";
        final String PARM = sessionName;
        entry(this, METHOD, PARM );
        // The deadline is fixed once, before waiting starts. A non-positive timeout still runs the
        // check once.
        long endtime = System.currentTimeMillis() + unit.toMillis(timeout);
        // The lock is the synchronized set itself, which is the lock its own methods use.
        // Iterating below is therefore consistent, and add and remove block until wait releases
        // it.
        synchronized (runningCommands) {
            noMoreCommandsAllowed = true;
            // wait until no commands are running or the timeout has passed
            while( !runningCommands.isEmpty() &&
                    System.currentTimeMillis() <= endtime ) {
                for( Command c : runningCommands ) {
                    trace( this, METHOD, sessionName + " running: " + c + " " + c.getCmdName() + " for " + ( System.currentTimeMillis() - c.getStartTime() ) );
                }
                try {
                    // Wakes at least every 2 seconds, so the deadline is rechecked even when no
                    // notify arrives. An interrupt is logged and the loop keeps waiting until the
                    // set is empty or the time is up.
                    runningCommands.wait( 2000L );
                } catch (InterruptedException e) {
                    Log.exception(this, METHOD, e );
                }
            }
        }
        exit(this, METHOD, PARM );
    }
    public boolean removeRunningCommand(Command cmd) {
        if (cmd == null) return false;
        // The set handles its own locking for the remove. The notify needs the monitor held, or it
        // throws IllegalMonitorStateException.
        boolean result = runningCommands.remove(cmd);
        synchronized( runningCommands ) {
            runningCommands.notify();
        }
        return result;
    }
    
    public GMJoinedPolling getGmJoinedPoller() {
    	return gmJoinedPoller;
    }
    public GMRemovedPolling getGmRemovedPoller() {
    	return gmRemovedPoller;
    }
    
    public void verifyRpoThreshold(Progress progress, String sequenceName) {
    	final String METHOD = "verifyRpoThreshold";
    	entry(this, METHOD, "Parm=" + sequenceName );
    	int rpo = 0;
    	// Exposure is truncated to whole seconds. It stays 0 when progress is neither type. If
    	// both types match, the SVC value wins because it is checked second.
    	if((Object) progress instanceof DataExposure) {
    		DataExposure dataExposure = (DataExposure) (Object) progress;
    		rpo = (int) dataExposure.exposureTime(TimeUnit.SECONDS);
    	}
    	// SVC exposure is also read in seconds.
    	if(progress instanceof SVCDataExposure) {
    		SVCDataExposure dataExposure = (SVCDataExposure) progress;
    		rpo = (int) dataExposure.exposureTime(TimeUnit.SECONDS);
    	}

		Hashtable<String, Options> options = getCopyRules().getOptions();
		// A per-sequence key, for example "RPO_WARNING_LEVEL_THRESHOLD" plus "H1-H2", takes
		// priority over the session-wide key.
		RPOWarningLevelThresholdOption rpoWarningLevelThresholdOption = (RPOWarningLevelThresholdOption)options.get("RPO_WARNING_LEVEL_THRESHOLD" + sequenceName);
		if (rpoWarningLevelThresholdOption == null) {
			rpoWarningLevelThresholdOption = (RPOWarningLevelThresholdOption)options.get("RPO_WARNING_LEVEL_THRESHOLD");
		}
		RPOSevereLevelThresholdOption rpoSevereLevelThresholdOption = (RPOSevereLevelThresholdOption)options.get("RPO_SEVERE_LEVEL_THRESHOLD" + sequenceName);
		if (rpoSevereLevelThresholdOption == null) {
			rpoSevereLevelThresholdOption = (RPOSevereLevelThresholdOption)options.get("RPO_SEVERE_LEVEL_THRESHOLD");
		}
		// If RPO is above the SEVERE level, log a SEVERE notification, else if RPO is above the WARNING level, log a WARNING notification
		if (rpo > rpoSevereLevelThresholdOption.getThresholdLevel() && rpoSevereLevelThresholdOption.getThresholdLevel() != 0) {
			addSevereStatusMessage(new RPOSevereThresholdStatusMessage(sessionName, sequenceName, rpo, rpoSevereLevelThresholdOption.getThresholdLevel()));
		} else if (rpo > rpoWarningLevelThresholdOption.getThresholdLevel() && rpoWarningLevelThresholdOption.getThresholdLevel() != 0) {
			addStatusMessage(new RPOWarningThresholdStatusMessage(sessionName, sequenceName, rpo, rpoWarningLevelThresholdOption.getThresholdLevel()));
		} else {
			// Neither threshold has been exceeded, so clear both SEVERE and WARNING alerts
			removeSevereStatusMessage(new RPOSevereThresholdStatusMessage(sessionName, sequenceName, rpo, rpoSevereLevelThresholdOption.getThresholdLevel()));
			removeStatusMessage(new RPOWarningThresholdStatusMessage(sessionName, sequenceName, rpo, rpoWarningLevelThresholdOption.getThresholdLevel()));
		}
    	
    	
    }
    
    public void createGmJoinedPoller(String sequenceName, String driverName){
    	final String METHOD = "createGmJoinedPoller";
    	entry(this, METHOD);
    	// One joined poller per session. An active poller for the same sequence is kept. Otherwise
    	// the old poller is stopped before a new one replaces it.
    	if (gmJoinedPoller == null){
    		trace(this, METHOD, "There is no GMJoinedPolling Object, going to create one.");
    		gmJoinedPoller = new GMJoinedPolling(sessionName, sequenceName, driverName);
    	}else if (gmJoinedPoller.getSequenceName().equals(sequenceName) && gmJoinedPoller.getStoppedPolling() == false){
    		trace(this, METHOD, "Looks like there is already an active GMJoinedPolling Object for this session and sequence.");
    	}else{
    		Log.warning(this, METHOD, "There is a GMJoinedPolling Object but it has either stopped polling or it is for a different sequence.");
    		trace(this, METHOD, "Going to stop the existing GMJoinedPolling Object before creating a new one.");
    		gmJoinedPoller.stopPolling();
    		gmJoinedPoller = new GMJoinedPolling(sessionName, sequenceName, driverName);
    	}
    	exit(this, METHOD);
    }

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

	/**
	 * Returns the user command to use: the given command when it has no conditional
	 * commands, the first conditional command whose conditions all hold, or null.
	 *
	 * @param usrCmd
	 * @return the command to use, or null if no conditional command matches
	 */

	public UserCommand determineUserCommand(UserCommand usrCmd) {

		String METHOD = "determineUserCommand";
		// The flag is read on every call and defaults to false.
		boolean debug = CSMConfiguration.get(
				"com.ibm.csm.server.session.statesmgr.StateMgr.getAvailableCommands.debug", false);

		if (debug)
			entry(this, METHOD, "usrCmd: " + usrCmd);

		// A null command is returned as null, and a command without conditional commands is
		// returned unchanged.
		if (usrCmd == null || usrCmd.areConditionalCmdsUsed() != true)
			return usrCmd;

		if (debug)
			trace(this, METHOD, "conditionalCmdsAreUsed");

		// An empty conditional list returns the original command, not null.
		if (usrCmd.getConditionalCmds().isEmpty())
			return usrCmd;

		//
		// Iterate over set of conditional commands
		//

		int conditionalSetNum = 1;
		// Conditional commands are tried in list order, and the first whose conditions all hold is
		// returned, so reordering the list changes which command runs.
		for (UserCommand command : usrCmd.getConditionalCmds()) {

			if (debug)
				trace(this, METHOD, "checking conditional set " + conditionalSetNum + " for command" + command.getName());

			//
			// Get the CmdConditionals for the user command
			//

			UserCommand.CmdConditional[] conditions = command.getConditionalStatements();
			// If a conditional command has no conditions this stays false, so that command is
			// never chosen.
			boolean useCommand = false; // conditionals do not recognize command by default

			//
			// Iterate over the list of CmdConditionals checking each of them for validity.
			// If one doesn't match then the user command will be rejected right away
			// we should not be "or"ing them together
			//

			for (UserCommand.CmdConditional condition : conditions) {

				if (debug)
					trace(this, METHOD, "condition: " + condition.toString());

				// Conditions are ANDed: the break after the switch stops at the first false one,
				// so later conditions are not evaluated.
				switch (condition) {
				case H1H2GC:
					useCommand = isRolePairInGCMode("H1-H2");
				break;
				case H1H2MM:
					useCommand = isRolePairInMMMode("H1-H2");
				break;
				case H1H3GC:
					useCommand = isRolePairInGCMode("H1-H3");
				break;
				case H1H3MM:
					useCommand = isRolePairInMMMode("H1-H3");
				break;
				case H2H3MM:
					useCommand = isRolePairInMMMode("H2-H3");
				break;
				case H2H3GC:
					useCommand = isRolePairInGCMode("H2-H3");
				break;
				case H1H2GC_H1H3GC:
					useCommand = isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H1-H3");
				break;
				case H1H2MM_H1H3MM:
					useCommand = isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H1-H3");
				break;
				case H1H2GC_H2H3GC:
					useCommand = isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H2-H3");
				break;
				case H1H2MM_H2H3MM:
					useCommand = isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H2-H3");
				break;
				case H1H3GC_H2H3GC:
					useCommand = isRolePairInGCMode("H1-H3") && isRolePairInGCMode("H2-H3");
				break;
				case H1H3MM_H2H3MM:
					useCommand = isRolePairInMMMode("H1-H3") && isRolePairInMMMode("H2-H3");
				break;
				case H1H2GC_H1H3MM:
					useCommand = isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H1-H3");
				break;
				case H1H2MM_H1H3GC:
					useCommand = isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H1-H3");
				break;
				case H1H2GC_H2H3MM:
					useCommand = isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H2-H3");
				break;
				case H1H2MM_H2H3GC:
					useCommand = isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H2-H3");
				break;
				case H1H3GC_H2H3MM:
					useCommand = isRolePairInGCMode("H1-H3") && isRolePairInMMMode("H2-H3");
				break;
				case H1H3MM_H2H3GC:
					useCommand = isRolePairInMMMode("H1-H3") && isRolePairInGCMode("H2-H3");
				break;
				case H1H2_SHADOWING:
					useCommand = isRolePairShadowing("H1-H2");
				break;
				case H1H3_SHADOWING:
					useCommand = isRolePairShadowing("H1-H3");
				break;
				case H1I3_SHADOWING:
					useCommand = isRolePairShadowing("H1-I3");
				break;
				case H2H3_SHADOWING:
					useCommand = isRolePairShadowing("H2-H3");
				break;
				case H2I3_SHADOWING:
					useCommand = isRolePairShadowing("H2-I3");
				break;
				case H1H2_SHADOWING_GC:
					useCommand = isRolePairShadowing("H1-H2") && isRolePairInGCMode("H1-H2");
				break;
				case H1H3_SHADOWING_GC:
					useCommand = isRolePairShadowing("H1-H3") && isRolePairInGCMode("H1-H3");
				break;
				case H2H3_SHADOWING_GC:
					useCommand = isRolePairShadowing("H2-H3") && isRolePairInGCMode("H2-H3");
				break;
				case H1H2_SHADOWING_MM:
					useCommand = isRolePairShadowing("H1-H2") && isRolePairInMMMode("H1-H2");
				break;
				case H1H3_SHADOWING_MM:
					useCommand = isRolePairShadowing("H1-H3") && isRolePairInMMMode("H1-H3");
				break;
				case H2H3_SHADOWING_MM:
					useCommand = isRolePairShadowing("H2-H3") && isRolePairInMMMode("H2-H3");
				break;
				case H1H2_NOT_SHADOWING:
					useCommand = isRolePairNotShadowing("H1-H2");
				break;
				case H1H3_NOT_SHADOWING:
					useCommand = isRolePairNotShadowing("H1-H3");
				break;
				case H1I3_NOT_SHADOWING:
					useCommand = isRolePairNotShadowing("H1-I3");
				break;
				case H2H3_NOT_SHADOWING:
					useCommand = isRolePairNotShadowing("H2-H3");
				break;
				case H2I3_NOT_SHADOWING:
					useCommand = isRolePairNotShadowing("H2-I3");
				break;
				case H1J3_GCONLYMODE_IS_DISABLED:
					useCommand = !isSequenceGCModeOnly("H1-J3");
				break;
				case H2J3_GCONLYMODE_IS_DISABLED:
					useCommand = !isSequenceGCModeOnly("H2-J3");
				break;
				case SESS_START_ROLE_H1:
					// equals is called on the literal, so a null starting role yields false
					// instead of throwing.
					useCommand = "H1".equals(getCopyRules().getStartingProductionRole());
				break;
				case SESS_START_ROLE_H2:
					useCommand = "H2".equals(getCopyRules().getStartingProductionRole());
				break;
				case SESS_START_ROLE_H3:
					useCommand = "H3".equals(getCopyRules().getStartingProductionRole());
				break;
				case H1J3_GM_LEG_SUSPENDED:
					useCommand = isSequenceGMLegSuspended("H1-J3");
				break;
				case H2J3_GM_LEG_SUSPENDED:
					useCommand = isSequenceGMLegSuspended("H2-J3");
				break;
				case H1J3_GM_LEG_NOT_SUSPENDED:
					useCommand = !isSequenceGMLegSuspended("H1-J3");
				break;
				case H2J3_GM_LEG_NOT_SUSPENDED:
					useCommand = !isSequenceGMLegSuspended("H2-J3");
				break;
				case H1I3GC:
					useCommand = isRolePairInGCMode("H1-I3");
				break;
				case H1I3MM:
					useCommand = isRolePairInMMMode("H1-I3");
				break;
				case H2I3MM:
					useCommand = isRolePairInMMMode("H2-I3");
				break;
				case H2I3GC:
					useCommand = isRolePairInGCMode("H2-I3");
				break;
				case H1H2GC_H1I3GC:
					useCommand = isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H1-I3");
				break;
				case H1H2MM_H1I3MM:
					useCommand = isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H1-I3");
				break;
				case H1H2GC_H2I3GC:
					useCommand = isRolePairInGCMode("H1-H2") && isRolePairInGCMode("H2-I3");
				break;
				case H1H2MM_H2I3MM:
					useCommand = isRolePairInMMMode("H1-H2") && isRolePairInMMMode("H2-I3");
				break;
				case H1H3GC_H2I3GC:
					useCommand = isRolePairInGCMode("H1-H3") && isRolePairInGCMode("H2-I3");
				break;
				case H1I3GC_H2H3GC:
					useCommand = isRolePairInGCMode("H1-I3") && isRolePairInGCMode("H2-H3");
				break;
				case H1I3GC_H2I3GC:
					useCommand = isRolePairInGCMode("H1-I3") && isRolePairInGCMode("H2-I3");
				break;
				case H1H3MM_H2I3MM:
					useCommand = isRolePairInMMMode("H1-H3") && isRolePairInMMMode("H2-I3");
				break;
				case H1I3MM_H2H3MM:
					useCommand = isRolePairInMMMode("H1-I3") && isRolePairInMMMode("H2-H3");
				break;
				case H1I3MM_H2I3MM:
					useCommand = isRolePairInMMMode("H1-I3") && isRolePairInMMMode("H2-I3");
				break;
				case H1H2GC_H1I3MM:
					useCommand = isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H1-I3");
				break;
				case H1H2MM_H1I3GC:
					useCommand = isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H1-I3");
				break;
				case H1H2GC_H2I3MM:
					useCommand = isRolePairInGCMode("H1-H2") && isRolePairInMMMode("H2-I3");
				break;
				case H1H2MM_H2I3GC:
					useCommand = isRolePairInMMMode("H1-H2") && isRolePairInGCMode("H2-I3");
				break;
				case H1I3GC_H2H3MM:
					useCommand = isRolePairInGCMode("H1-I3") && isRolePairInMMMode("H2-H3");
				break;
				case H1H3GC_H2I3MM:
					useCommand = isRolePairInGCMode("H1-H3") && isRolePairInMMMode("H2-I3");
				break;
				case H1I3GC_H2I3MM:
					useCommand = isRolePairInGCMode("H1-I3") && isRolePairInMMMode("H2-I3");
				break;
				case H1I3MM_H2H3GC:
					useCommand = isRolePairInMMMode("H1-I3") && isRolePairInGCMode("H2-H3");
				break;
				case H1I3MM_H2I3GC:
					useCommand = isRolePairInMMMode("H1-I3") && isRolePairInGCMode("H2-I3");
				break;
				case H1H3MM_H2I3GC:
					useCommand = isRolePairInMMMode("H1-H3") && isRolePairInGCMode("H2-I3");
				break;
				case H1J3_SHADOWING:
					useCommand = isRolePairShadowing("H1-J3");
				break;
				case H2J3_SHADOWING:
					useCommand = isRolePairShadowing("H2-J3");
				break;
				case H1I3_SHADOWING_GC:
					useCommand = isRolePairShadowing("H1-I3") && isRolePairInGCMode("H1-I3");
				break;
				case H2I3_SHADOWING_GC:
					useCommand = isRolePairShadowing("H2-I3") && isRolePairInGCMode("H2-I3");
				break;
				case H1I3_SHADOWING_MM:
					useCommand = isRolePairShadowing("H1-I3") && isRolePairInMMMode("H1-I3");
				break;
				case H2I3_SHADOWING_MM:
					useCommand = isRolePairShadowing("H2-I3") && isRolePairInMMMode("H2-I3");
				break;
				case H1J3_NOT_SHADOWING:
					useCommand = isRolePairNotShadowing("H1-J3");
				break;
				case H2J3_NOT_SHADOWING:
					useCommand = isRolePairNotShadowing("H2-J3");
				break;
				case H1H2_ACTIVATED:
					useCommand = isSequenceActivated("H1-H2");
				break;
				case H1H3_ACTIVATED:
					useCommand = isSequenceActivated("H1-H3");
				break;
				case H1I3_ACTIVATED:
					useCommand = isSequenceActivated("H1-I3");
				break;
				case H2H3_ACTIVATED:
					useCommand = isSequenceActivated("H2-H3");
				break;
				case H2I3_ACTIVATED:
					useCommand = isSequenceActivated("H2-I3");
				break;
				case H3I3_EXISTS:
					// Only the existence cases compare the lookup with null; every other case
					// dereferences it, so those conditions rely on the named sequence being
					// present.
					useCommand = getSequenceInfo("H3-I3") != null;
				break;
				case H3I3_DOES_NOT_EXIST:
					useCommand = getSequenceInfo("H3-I3") == null;
				break;
				case H1J1_EXISTS:
					useCommand = getSequenceInfo("H1-J1") != null;
				break;
				case H2J2_EXISTS:
					useCommand = getSequenceInfo("H2-J2") != null;
				break;
				case LAST_SESS_START_ROLE_H1:
					useCommand = "H1".equals(getCopyRules().getLastKnownStartRole());
				break;
				case LAST_SESS_START_ROLE_H2:
					useCommand = "H2".equals(getCopyRules().getLastKnownStartRole());
				break;
				case LAST_SESS_START_ROLE_H3:
					useCommand = "H3".equals(getCopyRules().getLastKnownStartRole());
				break;
				case H1H2_OR_H1H3_MM:
					// Within this one condition the two legs are ORed, unlike the AND across
					// separate conditions.
					useCommand = isAtLeastOneActiveLegMM("H1-H2", "H1-H3");
				break;
				case H1H2_OR_H1I3_MM:
					useCommand = isAtLeastOneActiveLegMM("H1-H2", "H1-I3");
				break;
				case H1H2_OR_H2H3_MM:
					useCommand = isAtLeastOneActiveLegMM("H1-H2", "H2-H3");
				break;
				case H1H2_OR_H2I3_MM:
					useCommand = isAtLeastOneActiveLegMM("H1-H2", "H2-I3");
				break;
				case H1H3_OR_H2H3_MM:
					useCommand = isAtLeastOneActiveLegMM("H1-H3", "H2-H3");
				break;
				case H1H3_OR_H2I3_MM:
					useCommand = isAtLeastOneActiveLegMM("H1-H3", "H2-I3");
				break;
				case H1I3_OR_H2H3_MM:
					useCommand = isAtLeastOneActiveLegMM("H1-I3", "H2-H3");
				break;
				case H1I3_OR_H2I3_MM:
					useCommand = isAtLeastOneActiveLegMM("H1-I3", "H2-I3");
				break;
				case H1J3_GCONLYMODE_IS_ENABLED:
					useCommand = isSequenceGCModeOnly("H1-J3");
				break;
				case H2J3_GCONLYMODE_IS_ENABLED:
					useCommand = isSequenceGCModeOnly("H2-J3");
				break;
				case H1J3_PREPARED:
					useCommand = getSequenceInfo("H1-J3").isPrepared();
				break;
				case H2J3_PREPARED:
					useCommand = getSequenceInfo("H2-J3").isPrepared();
				break;
				case H1T1_FRR:
					// This condition holds only when no driver for the sequence reports that its
					// last flash was FRR.
					useCommand = !isFCSeqFastRestored("H1-T1");
				break;
				case H1T1_FC_PERSISTENT:
					useCommand = isSequencePersistent("H1-T1");
				break;
				//
				// Add a default for unfound case
				//

				default:
					// An unrecognised condition rejects this conditional command.
					useCommand = false;
				break;
				}
				//
				// If one condition is not met the user command cannot be used
				//
				if (!useCommand)
					break;
			}

			//
			// If all of the conditions were met then return the command, otherwise
			// iterate to the next conditional user command to check
			//

			if (useCommand)
				return command;
			else
				conditionalSetNum++;
		}

		//
		// There were no conditional commands that met all of their conditions so
		// return null which will stop the conditional command from being sent
		//
		return null;

	}

	/**
	 * Returns true if the given sequence is shadowing or false if it is not.
	 *
	 * @param rolePair
	 * @return whether the role pair is shadowing
	 */

	public boolean isRolePairShadowing(String rolePair) {
		// Every role-pair helper below dereferences the sequence info, so the role pair must have
		// sequence info in this session.
		return getSequenceInfo(rolePair).isShadowing();
	}

	/**
	 * Returns true if the given sequence is not shadowing and false if it is.
	 *
	 * @param rolePair
	 * @return whether the role pair is not shadowing
	 */

	public boolean isRolePairNotShadowing(String rolePair) {
		// This is the plain negation, so it has the same precondition and never reports an unknown
		// sequence as not shadowing.
		return !isRolePairShadowing(rolePair);
	}

	/**
	 * Returns true if the given role pair is in GC mode.
	 *
	 * @param rolePair
	 * @return whether the role pair is in GC mode
	 */

	public boolean isRolePairInGCMode(String rolePair) {
		// The base copy type is a string, so it is compared with the enum constant's toString().
		return getSequenceInfo(rolePair).getBaseCopyType().equals(SequenceInfo.CopyType.GC.toString());
	}

	/**
	 * Returns true if the given role pair is in MM mode.
	 *
	 * @param rolePair
	 * @return whether the role pair is in MM (or HSIB) mode
	 */

	public boolean isRolePairInMMMode(String rolePair) {
		// HSIB counts as MM here, so the MM conditions also accept HSIB legs.
		return getSequenceInfo(rolePair).getBaseCopyType().equals(SequenceInfo.CopyType.MM.toString())
				|| getSequenceInfo(rolePair).getBaseCopyType().equals(SequenceInfo.CopyType.HSIB.toString());
	}

	/**
	 * True when either leg is MM or HSIB; both role pairs must have sequence info.
	 */
	public boolean isAtLeastOneActiveLegMM(String rolePair1, String rolePair2) {
		return isRolePairInMMMode(rolePair1) || isRolePairInMMMode(rolePair2);
	}

	/**
	 * Returns true if the given role pair has been activated.
	 *
	 * @param rolePair
	 * @return whether the role pair has been activated
	 */

	public boolean isSequenceActivated(String rolePair) {
		return getSequenceInfo(rolePair).hasBeenActivated();
	}

	/**
	 * Returns true if the given sequence's role pair is prepared.
	 *
	 * @param rolePair
	 * @return whether the role pair is prepared
	 */

	public boolean isRolePairAllPrepared(String rolePair) {
		return getSequenceInfo(rolePair).isPrepared();
	}

	/**
	 * True when the FlashCopy options for the sequence set PERSISTENT or INCREMENTAL.
	 */
	public boolean isSequencePersistent(String seq) {

		ESSFCOptions fcOptions;
		// Session-wide "ESSFC" options take precedence; the per-sequence key is used only when
		// they are absent, e.g. seq "H1-T1" gives key "ESSFCH1-T1".
		fcOptions = (ESSFCOptions) copyRules.options.get("ESSFC");
		if (fcOptions == null) {
			String key = "ESSFC" + seq;
			fcOptions = (ESSFCOptions) copyRules.getOptions().get(key);
		}

		// One of the two option entries must exist, since the result is dereferenced without a
		// check.
		CmdFlags flags = fcOptions.getFlags();

		// INCREMENTAL alone is enough to count as persistent.
		if (flags.isOptionSet(ESSFCFlashCmdOption.PERSISTENT) == true
				|| flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL) == true)
			return true;
		else
			return false;
	}

	/**
	 * True if any driver of the sequence in this session reports its last flash as FRR; false when
	 * no drivers are found.
	 */
	private boolean isFCSeqFastRestored(String sequenceName) {

		Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(sequenceName, sessionName);
		if (drivers.size() == 0)
			return false;

		for (DriverLocal driver : drivers) {
			// Each driver of this sequence must carry ESSFCDriver info, or the cast throws.
			ESSFCDriver essFC = (ESSFCDriver) driver.getCgInfo();
			if (essFC.wasLastFlashFRR())
				return true;
		}
		return false;
	}

	public void queryAction(QueryAction queryAction) {

		String METHOD = "queryAction";

		// Only failover query actions are acted on; any other type is logged as an error and
		// ignored.
		if (queryAction instanceof FailOverQueryAction) {
			failedOverCheck((FailOverQueryAction) queryAction);
		} else {
			Log.error(this, METHOD, "Got an unhandled QueryAction: " + queryAction.getClass().getName());
		}
	}

	public void failedOverCheck() {
		String METHOD = "failedOverCheck";
		entry(this, METHOD, sessionName);

		// The no-argument form never forces the check.
		failedOverCheck(false);

		exit(this, METHOD);
	}

	public void failedOverCheck(boolean force) {

		// get proposed inactive sequence and its direction
		String inactiveSeq = getProposedInactiveSequence();
		// The proposed inactive sequence must be a key in sequences, and its recorded direction
		// seeds the check.
		boolean inactiveDirection = sequences.get(inactiveSeq).getSequenceInfo().getSeqDirection();

		failedOverCheck(inactiveSeq, inactiveDirection, force, false);
	}

	private void failedOverCheck(String inactiveSeq, boolean inactiveDirection, boolean force, boolean skipCheck) {

		String METHOD = "failedOverCheck(String, String, boolean)";
		entry(this, METHOD, "inactiveSeq: " + inactiveSeq + " inactiveDirection: " + inactiveDirection + " force: "
				+ force + " skipCheck: " + skipCheck);

		// skipCheck bypasses the gate entirely, whatever force is.
		if (!skipCheck && !shouldPerformFailoverCheck(inactiveSeq, force)) {
			exit(this, METHOD);
			return;
		}

		// force is passed on, so it can also affect which pairs are checked.
		Collection<PairLocal> pairs = getPairsToCheck(inactiveSeq, force);
		trace(this, METHOD, "found " + pairs.size() + " pairs for " + sessionName + " seq = " + inactiveSeq);
		// Relationships are checked in both directions, so results exist whichever way the pairs
		// are currently running.
		PairRelationshipBindingMap directionA = checkByDirection(pairs, inactiveSeq, inactiveDirection);
		PairRelationshipBindingMap directionB = checkByDirection(pairs, inactiveSeq, !inactiveDirection);

		handleFailedOverCheckResults(pairs, inactiveSeq, inactiveDirection, directionA, directionB, force, skipCheck);

		// State information is refreshed only when the check actually ran; the early return above
		// skips it.
		updateStateMgrInformation(false, false);

		exit(this, METHOD);
	}

	/**
	 * Binds each pair's source ID to its queried relationship; a second put for the same source
	 * replaces the first.
	 */
	private static class PairRelationshipBindingMap {
		private final Map<String, ESSContinuousRelationship> mapA = new HashMap<String, ESSContinuousRelationship>();

		public void put(PairLocal pair, ESSContinuousRelationship relationship) {
			mapA.put(pair.getSourceID(), relationship);
		}

		public boolean isFailedOver(String sourceId) throws QueryFailedException {
			// A missing source means no relationship was recorded, which is reported as a failed
			// query rather than as not failed over.
			ESSContinuousRelationship rel = mapA.get(sourceId);
			if (rel == null)
				throw new QueryFailedException();

			// source state 2 marks a failed-over relationship
			return rel.getSourceState() == 2;
		}
	}

	@SuppressWarnings("unused")
	private boolean shouldPerformFailoverCheck(String propsedInactiveSeq, boolean force){
		final String METHOD = "shouldPerformFailoverCheck";
		entry(this, METHOD, propsedInactiveSeq);
		boolean shouldPerformFailoverCheck = false;
		// The check is only considered while the session state is one of the fully active states.
		if (sessionStateIsFullyActive()) {
			Set<String> active = new HashSet<String>();
			Set<String> inactive = new HashSet<String>();
			Collection<SequenceWrapper> seqWrappers = sequences.values();
			for (SequenceWrapper seq: seqWrappers) {
				if(seq.getSequenceName().equals(propsedInactiveSeq)) {
					// The proposed sequence counts as inactive only when forced or when not all of
					// its targets are available.
					if(force || !seq.getSequenceInfo().isAllTargetAvailable()) {
						inactive.add(propsedInactiveSeq);
					}
				}
				else if(isSequenceMMorGC(seq) && isSequenceParticipating(seq.getSequenceName()) && 
						seq.getSequenceInfo().hasBeenActivated()) {
					active.add(seq.getSequenceName());
				}
			}
			trace(this,METHOD,"active = " + active.size() + " inactive = " + inactive.size() );
			// True when exactly the proposed sequence is inactive and at least two other sequences
			// are active.
			if((active.size() >= 2) && (inactive.size() == 1)) {
				shouldPerformFailoverCheck = true;
			}
		}
		exit(this,METHOD,shouldPerformFailoverCheck);
		return shouldPerformFailoverCheck;
	}
	//This is not the same as session.isActive.
	//A session is considered fully active when its state is one of CopyRules.FULLY_ACTIVE_STATES.
	//This should only be used to determine if all the sequences in a session are activated (or not).
	public boolean sessionStateIsFullyActive() {
		final String METHOD = "sessionStateIsActive";
		entry(this, METHOD);
		boolean sessionIsActive = false;
		if (CopyRules.FULLY_ACTIVE_STATES.contains(getState())){
			sessionIsActive = true;
		}
		exit(this,METHOD,sessionIsActive);
		return sessionIsActive;
	}
	@SuppressWarnings("unused")
	private boolean isSequenceMMorGC(SequenceWrapper seq) {
		boolean isMMorGC = true;
		String baseCopyType = seq.getBaseCopyType();
		// HSIB is treated like MM and GC here, so it counts toward the active sequences in both
		// failover checks.
		if(!("MM".equals(baseCopyType) || "GC".equals(baseCopyType) || "HSIB".equals(baseCopyType))) {
			isMMorGC = false;
		}
		return isMMorGC;
	}
	/**
	 * Runs a multi-target failover check for the queried sequence when two sequences are starting,
	 * when at least two other sequences are activated, or when one other sequence is activated
	 * that is not the first starting sequence. An unknown queried sequence runs the general check.
	 */
	@SuppressWarnings("unused")
	private void failedOverCheck(FailOverQueryAction query) {
		final String METHOD = "failedOverCheck";
		entry(this, METHOD, query);
		// With no known sequence to query, the general check is run instead of the targeted one.
		if(query.isSequenceToQueryUnknown()) {
			failedOverCheck();
		}
		else {
			Set<String> active = new HashSet<String>();
			for (SequenceWrapper seq : sequences.values()) {
				if(isSequenceParticipating(seq.getSequenceName()) && seq.getSequenceInfo().hasBeenActivated() && isSequenceMMorGC(seq)){
					trace(this,METHOD,"sequence: " + seq.getSequenceName() + " has been activated");
					active.add(seq.getSequenceName());
				}
			}
			boolean doCheck = false;
			// The queried sequence is removed, so the counts below refer only to the other
			// activated sequences.
			active.remove(query.getSequenceToQuery());
			trace(this,METHOD,"twoSeqsStarting: " + query.areTwoSequencesStarting() + " active.size: " + active.size());
			if(query.areTwoSequencesStarting()) {
				doCheck = true;
			}
			else {
				if(active.size() >= 2) {
					doCheck = true;
				}
				else if(active.size() == 1) {
					// A single other active sequence triggers the check only when it is not the
					// first starting sequence.
					if(!active.contains(query.getFirstStartingSeq())) {
						doCheck = true;
					}
				}
			}
			if(doCheck) {
				failedOverCheck(query.getSequenceToQuery(), true, false, true);
			}
		}
		exit(this, METHOD);
	}
	/* Sets the group through the session data; if the group was modified,
	 * the session info and overview events are thrown. */
	public boolean setGroup(String group) {
		final String METHOD = "setGroup";
		RMLog.log.entry(this,METHOD,"groupName: " + group);
		boolean modified = getSessionData().setGroup(group);
		// Events are thrown only when the session data reports a change, so setting the same group
		// again sends nothing.
		if(modified){
			throwSessionInfoEvent();
			throwSessionOverviewEvent();
		}
		RMLog.log.exit(this,METHOD,"was modified: " + modified);
		return modified;
	}
	/* This method returns the proposed inactive sequence based on the active host location. */
	public String getProposedInactiveSequence(){
		final String METHOD = "getProposedInactiveSequence";
		entry(this,METHOD);
		String currentProductionSite = getActiveHostLocation();
		String proposedInactiveSequence = getCopyRules().getProposedInactiveSequence(currentProductionSite);
		exit(this,METHOD,proposedInactiveSequence);
		return proposedInactiveSequence;
	}
	//Return the correct CGname validator for this sequence of this session
	public UserDefinedCGNameValidator getCGNameValidator(String seqName) {
	    final String METHOD = "getCGNameValidator";

	    entry(this, METHOD, this.getSessionName()+" | "+seqName);

	    Sequence seq =this.copyRules.getSequence(seqName);

	    if("GM_MASTER_RELATIONSHIP".equals(seq.getSequenceJob()) || "GM_MASTER_IR_RELATIONSHIP".equals(seq.getSequenceJob())) {
	        exit(this,METHOD,"UserDefinedHexCGName");
	        return new UserDefinedHexCGName();
	    }

	    // Alphanumeric names are allowed only for MM sequences in session types that support them,
	    // with neither HyperSwap nor Hardened Freeze set. At least one hardware type must also be
	    // ESS, DS6000 or DS8000.
	    if("MM".equals(seq.getInternalSeqType()) && isCGNameSupportedForSessionTypeAndSeq(seqName)) {
	        if(!isHSorHFSet()) {

	            String[] hwTypes = getHwTypes();
	            boolean ess=false;

	            for(int i=0; i<hwTypes.length; i++) {
	                if(hwTypes[i].equalsIgnoreCase("ESS") || hwTypes[i].equalsIgnoreCase("DS6000") || hwTypes[i].equalsIgnoreCase("DS8000")) {
	                    ess=true;
	                    break;
	                }
	            }

	            if(ess){
	                exit(this,METHOD,"UserDefinedAlphaNumCgName");
	                return new UserDefinedAlphaNumCGName();
	            }
	        }
	    }

	    //Default case is that we err on the side of caution and disallow it
	    exit(this,METHOD,"NoUserDefinedCGName");
	    return new NoUserDefinedCGName();
	}

	//Return a boolean to indicate whether the session type allows setting of CG name for ESS/DS8K.
	private boolean isCGNameSupportedForSessionTypeAndSeq(String seqName) {
		final String METHOD = "isCGNameSupportedForSessionTypeAndSeq";
		boolean isSupported = true;
		String sessType = getCopyRules().getShortName();
		// These four session types never accept a user defined CG name.
		if (sessType.equals("MT_MM_MM")  || sessType.equals("MMHyperswap") || 
				sessType.equals("MMBasic") || sessType.equals("MMPracticeOneSite")) {
				isSupported = false;
		}
		exit(this,METHOD,isSupported);
		return isSupported;
	}
	//Get if HyperSwap or Hardened Freeze are set
	private boolean isHSorHFSet() {
		Hashtable<String, Options> options = getCopyRules().getOptions();
		Options hyperOptions = options.get("HYPERSWAP");
		if (hyperOptions != null) {
			HyperswapOptions hsoptions =(HyperswapOptions) hyperOptions;
			if (hsoptions.isSet()){
				return true;
			}
		}
		Options hfOptions = options.get("Hardened Freeze");
		if (hfOptions != null) {
			// The cast through Object compiles whatever the declared relation between the two
			// types; a mismatch shows up as ClassCastException at run time.
			ZOSHardenedFreezeOption hf = (ZOSHardenedFreezeOption) (Object) hfOptions;
			if(hf.isSet()) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Lists every sequence whose CG name validator allows a user defined CG name.
	 * @return pair role that has user settable CG Name 
	 */
	public Collection<String> getRolePairsWithSettableCGName(){
		Collection<String> settable= new ArrayList<String>();
		for(Sequence seq : copyRules.getSequences().values()){
			// A sequence counts as settable when its validator is anything other than
			// NoUserDefinedCGName.
			if (!(getCGNameValidator(seq.name) instanceof NoUserDefinedCGName)) {
				settable.add(seq.getName());
			}
		}
	    return settable;
	}
	
	// Determine the default direction when you declare what is the production site.
	private boolean defaultSequenceDirection(String sequence,String productionRole){
		// The copy rules take precedence; the table below applies only when they return null. An
		// unlisted role or sequence throws IllegalArgumentException.
		Boolean defaultDirection = getCopyRules().defaultSequenceDirection(sequence, productionRole);
		if (defaultDirection != null){
			return defaultDirection;
		}
		
		// Fall-backs when the copy rules give no default direction.
		
		if("H1".equals(productionRole)){
			if ("H1-H2".equals(sequence))
				return true;
			if ("H1-H3".equals(sequence))
				return true;
			if ("H2-H3".equals(sequence))
				return true;
		}
		if("H2".equals(productionRole)){
			if ("H1-H2".equals(sequence))
				return false;
			if ("H1-H3".equals(sequence))
				return true;
			if ("H2-H3".equals(sequence))
				return true;
		}
		if("H3".equals(productionRole)){
			if ("H1-H2".equals(sequence))
				return false;
			if ("H1-H3".equals(sequence))
				return false;
			if ("H2-H3".equals(sequence))
				return false;
		}

		throw new IllegalArgumentException("Don't know "+productionRole+" "+sequence);
	}

	private void handleFailedOverCheckResults(Collection<PairLocal> pairs, String inactiveSeq, 
			boolean inactiveDirection, PairRelationshipBindingMap mapAtHx, PairRelationshipBindingMap mapAtHy, boolean force, boolean skipCheck) {
		final String METHOD = "handleResults";
		String associatedSeqHx = getAssociatedSequence(inactiveSeq, inactiveDirection);
		String roleHx = getRole(inactiveSeq, inactiveDirection);
		String associatedSeqHy = getAssociatedSequence(inactiveSeq, !inactiveDirection);
		String roleHy = getRole(inactiveSeq, !inactiveDirection);
		boolean areHxHyFailedOverErrors = false;
		boolean hasLoggedQueryFailedException = false;
		trace(this,METHOD,"associatedSeqHx = " + associatedSeqHx + " roleHx = " + roleHx + " associatedSeqHy = " + associatedSeqHy + " roleHy = " + roleHy);
		// skipCheck bypasses the activity test. Otherwise the inactive sequence must be the only
		// inactive one, with at least two other MM, GC or HSIB sequences activated.
		if(skipCheck || shouldPerformFailoverCheck(inactiveSeq, force)) {
			for (PairLocal p : pairs) {
				String sourceId = p.getSourceID();
				try {
					boolean isHxFailedOver = mapAtHx.isFailedOver(sourceId);
					boolean isHyFailedOver = mapAtHy.isFailedOver(sourceId);
					//Both queries succeeded, so a query failure message left from an earlier check is cleared.
					if(p.getLastResult() != null && "IWNR2110E".equals(p.getLastResult().getMsgKey()))
					{
						p.getLastResult().setMsgKey("IWNR2071I");
						Repository.pair.updatePairLastResult(p);
					}
					// Failed over at both ends means the pair and both associated pairs lose any
					// failed-over message. The pair is then marked Target Available and is no
					// longer flagged for checking.
					if (isHxFailedOver && isHyFailedOver) {
						clearPairMsg(p);
						PairLocal associatedPairHx = findAssociatedPair(p, associatedSeqHx);
						clearPairMsg(associatedPairHx);
						PairLocal associatedPairHy = findAssociatedPair(p, associatedSeqHy);
						clearPairMsg(associatedPairHy);
						
						// Provide consistency check info into pair.
						Repository.pair.updatePairCheckForMultiTargetFailover(p,false);
						Repository.pair.updatePairStateAndConsistency(p,"Target Available",false,"");
						
					} else if (isHxFailedOver && !isHyFailedOver) {
						areHxHyFailedOverErrors = true;
						
						setAssociatedPairAsFailed(p, inactiveSeq, associatedSeqHy, roleHy);
						String failedVol = getFailedVolumeId(p, !inactiveDirection);
						setInactivePairAsPartFailed(p, inactiveSeq, failedVol);
						PairLocal associatedPair = findAssociatedPair(p, associatedSeqHx);
						clearPairMsg(associatedPair);
						Repository.pair.updatePairStateAndConsistency(p,"Defined",false,"");
						
					} else if (!isHxFailedOver && isHyFailedOver) {
						areHxHyFailedOverErrors = true;
						
						setAssociatedPairAsFailed(p, inactiveSeq, associatedSeqHx, roleHx);
						String failedVol = getFailedVolumeId(p, inactiveDirection);
						setInactivePairAsPartFailed(p, inactiveSeq, failedVol);
						PairLocal associatedPair = findAssociatedPair(p, associatedSeqHy);
						clearPairMsg(associatedPair);
						Repository.pair.updatePairStateAndConsistency(p,"Defined",false,"");
						
					} else {
						areHxHyFailedOverErrors = true;
						
						setAssociatedPairAsFailed(p, inactiveSeq, associatedSeqHx, roleHx);
						setAssociatedPairAsFailed(p, inactiveSeq, associatedSeqHy, roleHy);
						setInactivePairAsFailed(p, inactiveSeq);
						Repository.pair.updatePairStateAndConsistency(p,"Defined",false,"");
						
					}
				} catch (QueryFailedException qfe) {
					if(!hasLoggedQueryFailedException) {
						Log.exception(this, METHOD, qfe);
						hasLoggedQueryFailedException = true;
					}
					p.setState("Unknown");
					p.setLastResult(new CmdResult("IWNR2110E", 
							new String[] { getSessionName(), p.getCopysetID(), p.getSourceID(), p.getTargetID() }));
					Repository.pair.updatePairState(p,"Unknown");
					Repository.pair.updatePairLastResult(p);
				}
			}
			// There is one status message per inactive sequence. A pair that failed over at one
			// end or at neither adds it; otherwise it is removed, because query failures alone do
			// not count.
			if (areHxHyFailedOverErrors) {
				addStatusMessage(new MultiTargetFailedOverStatusMessage(inactiveSeq));
			} else {
				removeStatusMessage(new MultiTargetFailedOverStatusMessage(inactiveSeq));
			}
		} 
	}
	private String getFailedVolumeId(PairLocal pair, boolean isAtSource) {
		if (isAtSource) {
			return pair.getSourceID();
		}
		return pair.getTargetID();
	}
	private String getRole(String inactiveSequence, boolean direction) {
		// Sequence names take the form Hx-Hy. Direction true gives the left role and false the
		// right, e.g. H1-H3 gives H1 or H3. A name without a hyphen throws
		// ArrayIndexOutOfBoundsException.
		String[] parts = inactiveSequence.split("-");
		if (direction) {
			return parts[0];
		} else {
			return parts[1];
		}
	}
	private void clearPairMsg(PairLocal p) {
		// Only the three failed-over message keys are reset; any other last result is left as it
		// is.
		if (p != null && isFailedOverMessage(p.getLastResult())) {
			CmdResult msg = new CmdResult("IWNR2071I", new String[] {
					p.getSessionName(), p.getCopysetID(), p.getSourceID(), p.getTargetID() });
			p.setLastResult(msg);
			Repository.pair.updatePairLastResult(p);
		}
	}	
	private boolean isFailedOverMessage(CmdResult lastResult) {
		if (lastResult == null){
			return false;
		}
		String msgKey = lastResult.getMsgKey();
		if ("IWNR2090E".equals(msgKey)){
			return true;
		}
		if ("IWNR2091E".equals(msgKey)){
			return true;
	    }
		if ("IWNR2092W".equals(msgKey)){
			return true;
	    }
		return false;
	}
	private void setInactivePairAsFailed(PairLocal p, String sequence) {
		CmdResult msgForPair = new CmdResult("IWNR2090E", new String[] { sessionName,
				p.getCopysetID(), p.getSourceID(), p.getTargetID(), sequence });
		p.setLastResult(msgForPair);
		Repository.pair.updatePairLastResult(p);
	}
	private void setInactivePairAsPartFailed(PairLocal p, String sequence, String failedVolume) {
		CmdResult msgForPair = new CmdResult("IWNR2091E", new String[] { sessionName,
				p.getCopysetID(), p.getSourceID(), p.getTargetID(), sequence, failedVolume });
		p.setLastResult(msgForPair);
		Repository.pair.updatePairLastResult(p);
	}
	private void setAssociatedPairAsFailed(PairLocal p, String inactiveSequence, String associatedSeq, String role) {
		PairLocal associatedPair = findAssociatedPair(p, associatedSeq);
		if (associatedPair == null){
			return;
		}
		CmdResult currentLastResult = associatedPair.getLastResult();
		// An error already on the associated pair is kept. Only a null or non-error result is
		// replaced by the warning.
		if (currentLastResult == null || (currentLastResult != null && !currentLastResult.isError())) {
			CmdResult msg = new CmdResult("IWNR2092W", new String[]{ sessionName, associatedPair.getCopysetID(), 
			associatedPair.getSourceID(), associatedPair.getTargetID(), 
			associatedSeq, inactiveSequence, role});
			associatedPair.setLastResult(msg);
			Repository.pair.updatePairLastResult(associatedPair);
		}
	}
	private static class QueryFailedException extends Exception {
		private static final long serialVersionUID = 1L;
		private static final String defaultMessage = "Query Failed.  Check the previous query result for details.";
		private QueryFailedException(){
			super(defaultMessage);
		}
		@SuppressWarnings("unused")
		private QueryFailedException(String message) {
			super(message);
		}
	}
	private PairRelationshipBindingMap checkByDirection(Collection<PairLocal> pairs, String sequence, boolean direction) {
		final String METHOD = "checkByDirection";
		PairRelationshipBindingMap bindingMap = new PairRelationshipBindingMap();
		if (pairs.isEmpty()) {
			return bindingMap;
		}		
		Map<String, PairLocal> map = new HashMap<String, PairLocal>();
		for (PairLocal p : pairs) {
			p.setDirection(direction);
			// Pairs are keyed by the volume that is the source in this direction, which is the id
			// later read from the relationship's source.
			String id = direction ? p.getSourceID() : p.getTargetID();
			map.put(id, p);
		}
		
		RelationshipResult result = RemoteCopyProgressMonitor.queryESSRelationships(pairs, direction, false);
		RelationshipResult[] results = result.getTheResults();
		Relationship<?, ?>[] relationships = result.getTheRelationships();
		// With no relationships returned, the map stays empty, so every later isFailedOver call
		// throws QueryFailedException and each checked pair ends up Unknown.
		if (relationships == null) {
			return bindingMap;
		}
		boolean checkSubResult;
		// Sub results are read only when the overall query failed and per-relationship results
		// exist. After a successful query, every returned relationship is bound.
		if (results == null || results.length == 0 || result.isSuccessful()) {
			checkSubResult = false;
		} else {
			checkSubResult = true;
		}
		trace(this, METHOD, "relationships length = " + relationships.length);
		int index = 0;
		// index walks results in step with relationships. A null relationship still advances it,
		// so each later sub result stays matched to its relationship by position.
		for (Relationship<?, ?> r : relationships) {
			ESSContinuousRelationship rel = (ESSContinuousRelationship) r;
			if (rel == null) {
				index++;
			} else {
				if (checkSubResult && index < results.length) {
					RelationshipResult subResult = results[index++];
					if (!subResult.isSuccessful()) {
						continue;
					}
				}
				String sourceId = rel.getSource().getElementID();
				PairLocal p = map.get(sourceId);
				bindingMap.put(p, rel);
			}
		}
		return bindingMap;
	}
	private String getAssociatedSequence(String inactiveSeq, boolean direction) {
		final String METHOD = "getAssociatedSequence";
		entry(this,METHOD);
		String associatedSequence = getCopyRules().getAssociatedSequence(inactiveSeq, direction);
		exit(this,METHOD,associatedSequence);
		return associatedSequence;
	}

	/**
	 * Returns the equivalent sequence if we have the two sites
	 * @param sequence HX-HY
	 * @return H(XY)-HZ if the current proposed production site is either X or Y
	 */
	public String getParallelSequence(String sequence) {
		return getParallelSequence(sequence,getActiveHostLocation());
	}
	/**
	 * If the sequence includes the production site, the result is the other sequence from that
	 * site, e.g. H1-H2 with H2 in production gives H2-H3. A sequence not touching production comes
	 * back unchanged, and unknown input throws.
	 */
	private static String getParallelSequence(String sequence,String productionRole) {
	      if("H1".equals(productionRole)){
	            if ("H1-H2".equals(sequence))
	                  return "H1-H3";
	            if ("H1-H3".equals(sequence))
	                  return "H1-H2";
	            if ("H2-H3".equals(sequence))
	                  return sequence;
	      }
	      if("H2".equals(productionRole)){
	            if ("H1-H2".equals(sequence))
	                  return "H2-H3";
	            if ("H1-H3".equals(sequence))
	                  return sequence;
	            if ("H2-H3".equals(sequence))
	                  return "H1-H2";
	      }
	      if("H3".equals(productionRole)){
	            if ("H1-H2".equals(sequence))
	                  return sequence;
	            if ("H1-H3".equals(sequence))
	                  return "H2-H3";
	            if ("H2-H3".equals(sequence))
	                  return "H1-H3";
	      }
	      throw new IllegalArgumentException("Unable to handle the case.");
	}
	
	private PairLocal findAssociatedPair(PairLocal pair, String assocatedSequence) {
		return Repository.pair.findPairByAssociatedPairAndSequence(pair, assocatedSequence);
	}
	private Collection<PairLocal> getPairsToCheck(String sequenceName, boolean force) {
		Collection<PairLocal> pairsToCheck = new ArrayList<PairLocal>();
		Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(sequenceName,sessionName);
		for (PairLocal p : pairs) {
			// Unless forced, only pairs still flagged for a multi-target failover check are
			// returned. A pair found failed over at both ends has that flag cleared.
			if (force || p.getCheckForMultiTargetFailover()) {
				pairsToCheck.add(new PairLocal(p));
			}
		}
		return pairsToCheck;
	}
	private void trace(Object obj, String method, String text) {
		Log.trace(obj, method, "== "+getSessionName()+" == "+text);
	}
	private void entry(Object obj, String method) {
		Log.entry(obj, method, "== "+getSessionName()+" == ");
	}
	private void entry(Object obj, String method, String text) {
		Log.entry(obj, method, "== "+getSessionName()+" == "+text);
	}
	private void entry(Object obj, String method, Object insert) {
		Log.entry(obj, method, "== "+getSessionName()+" == "+insert);
	}
	private void exit(Object obj, String method) {
		Log.exit(obj, method, "== "+getSessionName()+" == ");
	}
	private void exit(Object obj, String method, Object text) {
		Log.exit(obj, method, "== "+getSessionName()+" == "+text);
	}
	public boolean isPurgingConfig() {
		return purgingConfig.get();
	}
	/**
	 * Compare-and-set returns false and leaves the flag unchanged when it did not hold expected,
	 * so only one of several concurrent callers can move it from false to true.
	 */
	public boolean setPurgingConfig(boolean expected, boolean update){
	    return purgingConfig.compareAndSet(expected, update);
	}
} // end class
