package com.ibm.csm.server.diagnostics;

import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;

/**
 * Runs the various diagnostics that CSM packages, meant to be run in a
 * separate thread. Runs are serialized so that only one collects diagnostics
 * at a time.
 *
 */

public class DiagnosticsRunner implements Runnable {

    /**
     * Static, so it is shared by every instance: concurrent runners from any number of threads
     * collect one at a time.
     */
    private static final Object MUTEX = new Object();

    /**
     * The default amount of time to sleep if one is not set
     */
    private static final int DEFAULT_SLEEP_TIME = 6 * 60 * 1000;

    /**
     * The sleep time property
     */
    private static final String SLEEP_TIME_PROP = DiagnosticsRunner.class.getName() + ".sleepTime";

    /**
     * whether to record the diagnostics result as a console message
     */
    private boolean recordConsoleMessage = true;

    /**
     * the result of diagnostics
     */
    private RMCmdResult result = null;

    /**
     * The amount of time to sleep before running diagnostics.
     */
    private final int sleepTime;

    /**
     * Create a DiagnosticsRunner that logs the result into the console messages.
     */
    public DiagnosticsRunner() {
        // Defaults run the collection at once, with no wait, and log the result as a console
        // message.
        this(true, 0);
    }

    /**
     * Create a DiagnosticsRunner
     * 
     * @param recordConsoleMessage should record console message
     * @param sleepTime            Amount of time to sleep in millis - negative values are treated as 0. 
     */
    public DiagnosticsRunner(boolean recordConsoleMessage, int sleepTime) {
        this.recordConsoleMessage = recordConsoleMessage;
        // Negative values are clamped to 0, so run() skips the wait entirely.
        if (sleepTime < 0) {
            this.sleepTime = 0; 
        } else {
            this.sleepTime = sleepTime; 
        }
    }
    
    /**
     * Loads the sleep time property from the CSMConfiguration
     * @return the number of milliseconds to sleep
     */
    public static int loadSleepTimeProperty() {
        // The default is 6 * 60 * 1000 = 360000 ms, i.e. six minutes.
        String strSleepTime = CSMConfiguration.get(SLEEP_TIME_PROP, Integer.toString(DEFAULT_SLEEP_TIME));
        try {
            // A non-numeric value falls back to the six-minute default, but a negative value
            // becomes 0, meaning no wait at all.
            int value = Integer.valueOf(strSleepTime);
            if (value < 0) {
                Log.warning(DiagnosticsRunner.class.getSimpleName(), "loadSleepTimeProperty", "negative time found: " + value);
                value = 0; 
            }
            return value;
        } catch (NumberFormatException nfe) {
            Log.exception(DiagnosticsRunner.class.getSimpleName(), "loadSleepTimeProperty", nfe);
        }
        return DEFAULT_SLEEP_TIME;
    }
    
    @Override
    public void run() {
        // wait before running the diagnostics
        if (sleepTime > 0) {
            // The wait happens outside the lock, so a sleeping runner never blocks another runner
            // that is collecting.
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException ie) {
                // An interrupt only cuts the wait short; collection still goes ahead.
                Log.exception(this, "run", ie);
            }
        }
       
        // Each collector has its own try block, so one failure does not stop the others. Packaging
        // runs last, after every collector has had its turn.
        synchronized (MUTEX) {
            try {
                new SessionConfigDiagnostics().writeToMultipleFiles();
            } catch (Exception e) {
                Log.exception(this, "exception", e);
            }
            try {
                HardwareConfigDiagnostics hcd = new HardwareConfigDiagnostics();
                hcd.collectHardwareConfigInfo(true);
            } catch (Exception e) {
                Log.exception(this, "exception", e);
            }
            try {
                VersionConfigProvider vcd = new VersionConfigProvider();
                vcd.collectVersionInfo(true);
            } catch (Exception e) {
                Log.exception(this, "exception", e);
            }
            try {
                HostConfigDiagnostics hcd = new HostConfigDiagnostics();
                hcd.collectHostsInfo(true);
            } catch (Exception e) {
                Log.exception(this, "exception", e);
            }
            try {
                StackTraceDiagnosticsProvider stdp = new StackTraceDiagnosticsProvider();
                stdp.collectStackTraces();
            } catch (Exception e) {
                Log.exception(this, "exception", e);
            }
            try {
                // If packaging throws, result keeps its previous value, which is null for a fresh
                // instance.
                result = DiagnosticsPackager.getInstance().formDiagnosticsPackage();
                if (recordConsoleMessage) {
                    Log.message(this, "makeLogPackage", result);
                }
            } catch (Exception e) {
                Log.exception(this, "exception", e);
            }
        }
    }

    /**
     * The result from the diagnostics
     * @return the result from the diagnostics
     */
    public RMCmdResult getResult() {
        // Null until packaging has completed successfully inside run().
        return result;
    }
}
