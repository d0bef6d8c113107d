package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.common.policy.SequenceOptions;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.actions.ThreadAction;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.BackupManager;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.log.SessionChangeEventLog;
import com.ibm.csm.server.session.OpenswapHelper;
import com.ibm.csm.server.session.ProcessorHelper;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.polling.AutoBackupMonitor;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.Work;
import com.ibm.csm.util.thread.WorkerThread;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * State Manager for a session.
 * The state manager could be responsible for a single-tgt based session or a multi-tgt based session.
 */
public class StateMgr implements SessionStateManager,
        StateChangeEventListener {
    /**
     * name of the session.
     */
    private String sessionName = null;

    /**
     * collection of sequences for which state manager keeps track.
     * The size is 1 in case StateMgr belongs to a single-tgt session.
     * However, if StateMgr for a multi-tgt session, size is >= 1.
     */
    private Hashtable<String,SequenceWrapper> sequences = new Hashtable<String,SequenceWrapper>();

    /**
     * thread pool used to run the startup handler
     */
    private static ThreadService eventThreadPool = ThreadService.getThreadService("CSMSRV", RMLog.log);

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
     * Lock guarding changes of the session state.
     */
    private final Object changeSessionStateLock = new Object();

    /**
     * Pending work scheduled after an unexpected suspend. It is cancelled
     * once the session moves to a state other than Suspended.
     */
    private EventHandler unexpectedSuspendWorkThrd = null;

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
}
