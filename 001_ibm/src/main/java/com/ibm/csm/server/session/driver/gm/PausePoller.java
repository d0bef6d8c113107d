/*
 * Polls a Global Mirror master on a scheduler until the master reports a paused or ended state,
 * the poll times out, or the driver no longer has a master. start() records the start time, sets
 * the running flag and schedules the first run. Each work() call asks isPaused; if the master is
 * not paused and the timer is on, it checks hasTimedOut, and a timeout terminates the master. If
 * neither happened, the next run is scheduled five seconds later. Otherwise the driver is told
 * through pausePollerExited and running is cleared, which wakes callers blocked in
 * waitForComplete; then the work is cancelled.
 */
package com.ibm.csm.server.session.driver.gm;

import com.ibm.csm.client.CLog;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.results.ess.QueryAsyncPPRCStatusResult;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.status.MasterPausePendingMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.ESSGMDriver;
import com.ibm.csm.server.session.driver.ESSGMMasterSelector;
import com.ibm.csm.server.session.driver.MasterQueryException;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class PausePoller implements Work {

    /**
     * getUserSpecifiedWaitTime appends the master role, a dot and the session name to this prefix
     * to build the configuration key.
     */
    private static final String USER_DRIVEN_MAX_WAIT_TIME_KEY_PREFIX = "gm.pause.maxWaitTimeInSeconds.";

    /**
     * The poller thread will run every 5 seconds
     */
    protected static final long DEFAULT_WAIT_TIME = 5000;

    /**
     * hasTimedOut adds this to the maximum poll time only when useTimer is false.
     */
    private static final long EXTENDED_WAIT_TIME_IF_NO_TIMER_SECS = 300;

    /**
     * Added to the drain time in getMaximumPollTime, so a drain time of 30 gives (30 + 60) * 1000
     * = 90000 ms.
     */
    protected static final int POLL_TIME_BUFFER_IN_SECS = 60;

    /**
     * The first MAX_MESSAGES_FOR_SHORT_INTERVAL pause-pending messages need at least one minute
     * between them; after that, each later message needs five minutes.
     */
    private static final long STATUS_MESSAGE_SHORT_INTERVAL = 1000 * 60;

    private static final long STATUS_MESSAGE_LONG_INTERVAL = 1000 * 60 * 5;

    private static final int MAX_MESSAGES_FOR_SHORT_INTERVAL = 4;

    private final DriverIdentifier driverIdentifier;

    /**
     * Passed back unchanged to the driver in pausePollerExited.
     */
    private String cmdTimestamp = null;

    /**
     * Starts with no options and is replaced only when the constructor gets non-null flags.
     * SKIP_SUSPEND_GC may be removed on termination before the flags are handed back to the
     * driver.
     */
    private CmdFlags flags = ContinuousCmdOption.getCmdFlagsWithNoOptions();

    /**
     * When false, work() never checks for a timeout, so polling goes on until isPaused returns
     * true or the master selector is gone.
     */
    private boolean useTimer = true;

    private boolean isPauseWithConsistency = false;

    /**
     * Counts the pause-pending messages shown; checkPollCountForPausePendingMessage compares it
     * with MAX_MESSAGES_FOR_SHORT_INTERVAL.
     */
    private int consoleMessageCount = 0;

    /**
     * Set by startTimer when start() runs; hasTimedOut measures the elapsed time from here.
     */
    private long startTime;

    private long lastConsoleMessageShownTime;

    /**
     * Set true in start() and false in workComplete(); waitForComplete blocks while it is true.
     */
    AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Looked up in start(); rescheduleThread and cancelThread use it, so start() must run before
     * any work().
     */
    private SchedulerService scheduler = null;

    /**
     * Forwarded to pausePollerExited when polling ends.
     */
    private boolean callerIsWaiting = false;

    /**
     * Keeps only a DriverIdentifier built from the driver; getDriver resolves the driver again on
     * each run.
     */
    public PausePoller(final ESSGMDriver gmdriver, final String cmdTimestamp, final CmdFlags flags,
            final boolean useTimer, final boolean callerIsWaiting, final boolean isPauseWithConsistency) {
        final String METHOD = "<init>";
        Log.entry (this, METHOD, "Is using timer: " + useTimer);
        this.driverIdentifier = new DriverIdentifier(gmdriver);
        this.useTimer = useTimer;
        this.callerIsWaiting = callerIsWaiting;
        this.cmdTimestamp = cmdTimestamp;
        this.isPauseWithConsistency = isPauseWithConsistency;
        if(flags != null) {
            this.flags = flags;
        }
        Log.exit (this, METHOD);
    }

    /**
     * Uses the timer, with no waiting caller and no pause with consistency.
     */
    public PausePoller(final ESSGMDriver gmdriver, final String cmdTimestamp, final CmdFlags flags) {
        this(gmdriver, cmdTimestamp, flags, true, false, false);
    }

    public synchronized void start() {
        if (scheduler == null) {
            scheduler = SchedulerService.getScheduler("CSMSRV");
        }

        // The timer is reset before scheduling, so the first work() run measures its timeout from
        // this call.
        startTimer();
        running.set(true);
        scheduler.schedule(this);
    }

    @Override
    public void work() {
        final String METHOD = "work";
        Log.entry (this, METHOD);

        final ESSGMDriver gmdriver = getDriver();
        Log.trace(this, METHOD, "check master for paused on session " + gmdriver.getSessionName());

        // A timeout is only checked when the master is not yet paused and the timer is on.
        try {
            final boolean paused = isPaused(gmdriver);
            boolean timedout = false;
            if (!paused && useTimer) {
                timedout = hasTimedOut(gmdriver);
            }

            // After a timeout the master is terminated, and the else branch below ends polling
            // even though the master never paused.
            if (timedout) {
                terminateSession(gmdriver);
            }

            if (!paused && !timedout) {
                rescheduleThread();
            } else {
                gmdriver.pausePollerExited(cmdTimestamp, flags, callerIsWaiting);
                workComplete();
                cancelThread();
            }
        } catch (final MasterSelectorDoesNotExistException ex) {
            Log.exception(this, METHOD, ex);
            gmdriver.pausePollerExited(cmdTimestamp, flags, callerIsWaiting);
            workComplete();
            cancelThread();
        }

        Log.exit (this, METHOD);
    }

    protected ESSGMDriver getDriver() {
        return (ESSGMDriver) driverIdentifier.getDriverControl();
    }

    /**
     * The next run is at the current time plus getSleepTimeInMillis, which is 5000 ms by default.
     */
    protected void rescheduleThread() {
        final long runAt = System.currentTimeMillis() + getSleepTimeInMillis();
        scheduler.schedule(this, new Date(runAt), true);
    }

    protected void cancelThread() {
        scheduler.cancel(this);
    }

    /**
     * Holds the same monitor as waitForComplete, so notifyAll wakes any thread waiting there once
     * running is false.
     */
    public final synchronized void workComplete() {
        running.set(false);
        notifyAll();
    }

    /**
     * For a shared master with a SharedMasterConfig, termination goes to that config and returns
     * early, without saving the driver or logging the IWNR2755I message. Otherwise terminateMaster
     * is issued with the current formatted date.
     */
    protected void terminateSession(final ESSGMDriver driver) {
        final String METHOD = "terminateSession";
        if (driver.isMasterConfigShared()) {
            final SharedMasterConfig smc = driver.getSharedMasterConfig();
            if (smc != null) {
                Log.trace(this, METHOD, "Master is shared so call terminateMasters on the SharedMasterConfig");
                smc.terminateMasters();
                // The changed flags reach the driver later through pausePollerExited.
                if (isPauseWithConsistency) {
                    Log.trace(this, METHOD, "isPauseWithConsistency is true so remove skip sus gc setting");
                    flags.removeCmdOption(ContinuousCmdOption.SKIP_SUSPEND_GC);
                }
                return;
            }
        }

        try {
            Log.trace(this, METHOD, "master never came back paused so issue terminate to the Master");
            final CmdResult[] termresults = driver.terminateMaster(RMUtil.getFormattedDate(new Date()));
            // An empty result array means the terminate succeeded. For any other result, only the
            // first entry is logged and the driver is not saved.
            if (termresults.length == 0) {
                Log.trace(this, METHOD, "terminate was successful");
                if (isPauseWithConsistency) {
                    Log.trace(this, METHOD, "isPauseWithConsistency is true so remove skip sus gc setting");
                    flags.removeCmdOption(ContinuousCmdOption.SKIP_SUSPEND_GC);
                }
                saveDriver(driver);
                // The session ID is shown in hex, so ID 26 appears as "0x1a".
                Log.message(this, METHOD, "IWNR2755I", new String[] {driver.getSessionName(),
                                "0x" + Integer.toHexString(driver.getESSSessionID()) });
            } else {
                Log.trace(this, METHOD, termresults[0].toString());
            }
        } catch (final ControlException controlEx) {
            Log.exception(this, METHOD, controlEx);
        }
    }

    /**
     * Writes the driver state through a fresh SessionDBCmdHandler and closes it in finally. Errors
     * from the update or from close are logged, not thrown, so polling goes on.
     */
    protected void saveDriver(final ESSGMDriver driver) {
        final String METHOD = "saveDriver";
        SessionDBCmdHandler dbh = null;
        try {
            dbh = new SessionDBCmdHandler();
            Repository.driver.updateDriverControl(driver, dbh);
        } catch (final CSMDBException dbException) {
            Log.exception(this, METHOD, dbException);
        } finally {
            try {
                if (dbh != null) {
                    dbh.close();
                }
            } catch (final CSMDBException closeException) {
                Log.exception(this, METHOD, closeException);
            }
        }
    }

    /**
     * Also resets the message clock, so the first pause-pending message waits at least one short
     * interval after start.
     */
    protected void startTimer() {
        startTime = System.currentTimeMillis();
        lastConsoleMessageShownTime = startTime;
    }

    // throws MasterSelectorDoesNotExistException when the driver no longer has a master selector or master
    protected boolean isPaused(final ESSGMDriver gmdriver) throws MasterSelectorDoesNotExistException {
        // Returns true when polling should stop and false when another poll is needed.
        final String METHOD = "isPaused";
        try {
            final ESSGMMasterSelector masterSelect = gmdriver.getMasterSelector();

            if (masterSelect == null || masterSelect.getMaster() == null) {
                throw new MasterSelectorDoesNotExistException();
            }

            // once no pairs in the sequence are shadowing there is nothing left to pause,
            // so stop polling
            if (noPairsAreShadowing()) {
                Log.trace(this, METHOD, "All the pairs are now suspended...no need to continue polling");
                return true;
            }

            final Master gmMaster = new Master(masterSelect, gmdriver.getESSSessionID());
            final Date masterQueryTimeStamp = new Date();
            // A failed query only logs a warning. The result is still read, and a missing entry
            // for our session stops polling only when the query succeeded.
            final QueryAsyncPPRCStatusResult masterQueryResult = gmdriver.queryMasterStatus(gmMaster);
            // A failed query only logs a warning here. The result is still read, and a missing
            // entry for the session stops polling only when the query succeeded.
            if (!masterQueryResult.isSuccessful()) {
                Log.warning(this, METHOD, "The attempt to query the master failed.");
            }

            final QueryAsyncPPRCStatusResult.AsyncMasterInformation masterInfo =
                    masterQueryResult.getMasterInformation(gmMaster.getSessionID());

            if (masterInfo == null) {
                if (!masterQueryResult.isSuccessful()) {
                    return false;
                }
                // the query returned but the session we queried for is not in the result
                Log.trace(this, METHOD, "The Master query did not return the Master we queried for but the query was valid so break out of the poller");
                return true;
            }

            // Inaccessible data counts as not paused, so the next run queries again.
            if (masterInfo.isDataNotAccessible()) {
                Log.warning(this, METHOD, "Data was not accessible - need to poll again");
                return false;
            }

            Log.trace(this, METHOD, ESSGMDriver.printMasterInfo(masterInfo));
            boolean checkForConsoleMessage = false;
            // States 4 and 8 are logged as still pausing. States 2, 7 and 9 store the state, save
            // the driver and mark the GM leg suspended. State 0 stores and saves without marking
            // the leg. Any other value keeps polling.
            switch (masterInfo.getAsyncPeerToPeerRemoteCopyState()) {
                case 4:
                case 8:
                    Log.trace(this, METHOD, "master session is still pausing...");
                    checkForConsoleMessage = true;
                    break;
                case 2:
                    Log.trace(this, METHOD, "master session is paused, changing GM state to 3");
                    gmdriver.setState(3);
                    saveDriver(gmdriver);
                    setGMLegAsSuspended(gmdriver);
                    return true;
                case 0:
                    Log.trace(this, METHOD, "master session is no longer there, changing GM state to 0");
                    gmdriver.setState(0);
                    saveDriver(gmdriver);
                    return true;
                case 7:
                    Log.trace(this, METHOD, "master session is paused with consistency, changing GM state to 7");
                    gmdriver.setState(7);
                    saveDriver(gmdriver);
                    setGMLegAsSuspended(gmdriver);
                    return true;
                case 9:
                    Log.trace(this, METHOD, "master session is paused but consistency and unsuspend failed, changing GM state to 9");
                    gmdriver.setState(9);
                    saveDriver(gmdriver);
                    setGMLegAsSuspended(gmdriver);
                    return true;
                default:
                    Log.trace(this, METHOD, "The master session is in an unexpected state: "
                            + masterInfo.getAsyncPeerToPeerRemoteCopyState());
                    checkForConsoleMessage = true;
                    break;
            }

            // Reached only in the still-pausing or unexpected states; the message is throttled by
            // checkPollCountForPausePendingMessage.
            if (checkForConsoleMessage) {
                showMessageForPausePending(gmdriver, masterQueryTimeStamp);
            }
        } catch (final HWException hwe) {
            Log.exception(this, METHOD, hwe);
        } catch (final MasterQueryException mqe) {
            Log.exception(this, METHOD, mqe);
        }

        return false;
    }

    protected void setGMLegAsSuspended(final ESSGMDriver gmdriver) {
        final StateMgr stateMgr = StateMgr.getStateMgr(gmdriver.getSessionName());
        stateMgr.setGMLegSuspended(gmdriver.getSequenceName(), true);
    }

    /**
     * Compares the milliseconds since startTime with the maximum poll time. With no user setting
     * and a drain time of 0, the limit is (30 + 60) * 1000 = 90000 ms, so 95 s of polling times
     * out.
     */
    protected boolean hasTimedOut(final ESSGMDriver gmdriver) {
        Log.entry(this, "hasTimedOut");
        boolean timedout = false;
        final long currentTime = System.currentTimeMillis();
        long maxPollTime = getMaximumPollTime(gmdriver);
        if (!useTimer) {
            maxPollTime = maxPollTime + EXTENDED_WAIT_TIME_IF_NO_TIMER_SECS;
        }
        if ((currentTime - startTime) > maxPollTime) {
            timedout = true;
        }

        Log.exit(this, "hasTimedOut");
        return timedout;
    }

    protected long getSleepTimeInMillis() {
        return DEFAULT_WAIT_TIME;
    }

    // Is there nothing in this suspended driver that is shadowing
    // if there isn't then there is nothing there to pause
    protected boolean noPairsAreShadowing() {

        // Asks the repository how many pairs in this session and sequence are shadowing; a count
        // of 0 stops polling.
        final int numShadowingPairs =
                Repository.pair.findNumPairsInSequenceByShadowing(driverIdentifier.getSessionName(), driverIdentifier
                        .getSequenceName(), true);
        return (numShadowingPairs == 0);
    }

    /**
     * A user wait time from 1 to 65535 seconds is used as is, so 120 gives 120000 ms. A value
     * outside that range falls back to the configured drain time plus the buffer.
     */
    protected long getMaximumPollTime(final ESSGMDriver gmdriver) {
        final int userSpecifiedWaitTime = getUserSpecifiedWaitTime();
        if (userSpecifiedWaitTime > 0 && userSpecifiedWaitTime <= 65535) { // 16 bit max supported for wait time.
            return 1000L * userSpecifiedWaitTime;
        }

        // A drain time of 0 is treated as 30 seconds.
        final int configuredMaxDrainTime = gmdriver.getmaxCGDrain() == 0 ? 30 : gmdriver.getmaxCGDrain(); // default
                                                                                                          // max drain in
                                                                                                          // GM to 30
                                                                                                          // seconds if
                                                                                                          // not
                                                                                                          // configured

        return (configuredMaxDrainTime + POLL_TIME_BUFFER_IN_SECS) * 1000L;
    }

    protected int getUserSpecifiedWaitTime() {
        final String key =
                USER_DRIVEN_MAX_WAIT_TIME_KEY_PREFIX
                        + ESSGMDriver.getMasterRole(driverIdentifier.getSequenceName()) + "."
                        + driverIdentifier.getSessionName();
        // forceGet returns 0 when the key is unset, and 0 makes getMaximumPollTime use the
        // drain-time fallback.
        return CSMConfiguration.forceGet(key, 0);
    }

    /**
     * Thrown by isPaused when the driver has no master selector or the selector has no master;
     * work() treats it as the end of polling.
     */
    protected static class MasterSelectorDoesNotExistException extends Exception {

        /**
         * Keep the Java compiler happy.
         */
        private static final long serialVersionUID = 1L;

        public MasterSelectorDoesNotExistException() {
        }
    }

    /**
     * The poll loop only displays a message for the first x times and then lengthens the interval so we don't clutter up
     * the console.
     *
     * @param driver the GM driver being polled
     * @param timestamp the time the master was queried
     */
    private void showMessageForPausePending(final ESSGMDriver driver, final Date timestamp) {
        final StateMgr sm;
        // Only asks the StateMgr for a status message when the throttle allows it; a null StateMgr
        // skips the message silently.
        if (checkPollCountForPausePendingMessage()) {
            sm = StateMgr.getStateMgr(driver.getSessionName());
            if (sm != null) {
                sm.addStatusMessage(new MasterPausePendingMessage(driver.getSessionName(),
                        "0x" + Integer.toHexString(driver.getESSSessionID()), timestamp, driver.getSequenceName()),
                        true);
            }
        }
    }


    /**
     * Example: after start, messages can appear at about 1, 2, 3 and 4 minutes. Then
     * consoleMessageCount is 4, so the next one needs 5 minutes since the last, at about 9
     * minutes. The count and last-shown time change only when a message is allowed.
     */
    private boolean checkPollCountForPausePendingMessage() {
        final long currentTime = System.currentTimeMillis();
        boolean showMessage = false;
        if (consoleMessageCount < MAX_MESSAGES_FOR_SHORT_INTERVAL
                && (currentTime - lastConsoleMessageShownTime) >= STATUS_MESSAGE_SHORT_INTERVAL) {
            showMessage = true;
        } else if ((currentTime - lastConsoleMessageShownTime) >= STATUS_MESSAGE_LONG_INTERVAL) {
            showMessage = true;
        }
        if (showMessage) {
            lastConsoleMessageShownTime = currentTime;
            consoleMessageCount++;
        }
        return showMessage;
    }

    /**
     * Two pollers are equal when session, sequence and driver names all match, so pollers for the
     * same driver compare equal whatever their flags or timestamps.
     */
    @Override
    public boolean equals(final Object o) {
        if (o instanceof PausePoller) {
            final PausePoller p = (PausePoller) o;
            if (p.driverIdentifier.getSessionName().equals(driverIdentifier.getSessionName())
                    && p.driverIdentifier.getSequenceName().equals(driverIdentifier.getSequenceName())
                    && p.driverIdentifier.getDriverName().equals(driverIdentifier.getDriverName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Hashes the same three names that equals compares, so equal pollers get equal hash codes.
     */
    @Override
    public int hashCode() {
        return (driverIdentifier.getDriverName() + ":" + driverIdentifier.getSessionName() + ":" + driverIdentifier
                .getSequenceName()).hashCode();
    }

    /**
     * Returns at once if the poller was never started or has already finished. An interrupt is
     * logged and the loop keeps waiting until running is false.
     */
    public final synchronized void waitForComplete() {
        while (isRunning()) {
            try {
                wait();
            } catch (final InterruptedException ex) {
                CLog.forceException(this, "waitForComplete()"+ " - InterruptedException", ex);
            }
        }
    }

    public boolean isRunning() {
        return running.get();
    }
}
