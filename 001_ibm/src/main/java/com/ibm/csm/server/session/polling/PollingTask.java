/*
 * Runs executeTask repeatedly on its own thread, waiting between runs for an interval that is read
 * from configuration on every pass. When the HA manager reports that updates cannot be processed
 * locally, the loop waits on it before going on. shutdown clears the running flag and wakes the
 * waiting thread, which then skips executeTask and leaves the loop.
 */
package com.ibm.csm.server.session.polling;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.log.Log;

/**
 * This abstract class runs a polling task periodically on its own thread until it is shut down.
 */
abstract class PollingTask extends Thread {
    private volatile boolean threadRunning = false;
    private final int defaultPollingTimerSecs;
    private final String propertyName;

    public PollingTask(String threadName, int defaultPollingTimerSecs, String propertyName) {
        super(threadName);
        this.defaultPollingTimerSecs = defaultPollingTimerSecs;
        this.propertyName = propertyName;
        // The thread is started here, so callers need no separate start call.
        start();
    }

    public final synchronized void shutdown() {
        threadRunning = false;
        // Wakes a run loop that is waiting on this object, so it sees the cleared flag at once
        // instead of after the full interval.
        notifyAll();
    }

    @Override
    public final void run() {
        Log.entry(this, "run()", "The polling task has been started for " + getClass().getName());
        threadRunning = true;
        long timestamp = System.currentTimeMillis();
        while (threadRunning) {
        	HaManager ha = CSM.getHaManager();
            if (ha != null && !ha.canLocalProcessUpdates()) {
	            Log.info(this, "run()","Unable to run polling since updates are disabled due to HA running");
	            ha.waitForCanLocalProcessUpdates();
	            Log.info(this, "run()","Polling now enabled since updates are enabled for HA");
            }

            // The property csm.polling.<propertyName> is in milliseconds while the default is in
            // seconds. For example, a default of 60 gives 60000 ms when the property is absent or
            // cannot be read.
            int pollingTimerMs = defaultPollingTimerSecs * 1000;
            try {
            	pollingTimerMs = CSMConfiguration.get("csm.polling." + propertyName, defaultPollingTimerSecs * 1000);
            } catch (Exception ex) {
            	Log.exception(this, "run() - Exception reading from CSM property file", ex);
            	pollingTimerMs = defaultPollingTimerSecs * 1000;
            }
            Log.debug(this, "run()", "The polling timer is set to " + pollingTimerMs + " milliseconds");
            synchronized (this) {
                // Checked inside the lock, so a shutdown that lands before the wait is not missed;
                // an interval of 0 or less means no wait at all.
                if (threadRunning) {
                    if (pollingTimerMs > 0) {
                        try {
                            this.wait(pollingTimerMs);
                        } catch (InterruptedException ex) {
                            Log.exception(this, "run() - InterruptedException waiting for notify", ex);
                        }
                    }
                }
            }

            timestamp = System.currentTimeMillis();
            // Rechecked after the wait, so a shutdown during it skips this run. Exceptions from
            // executeTask are logged and the loop continues.
            if (threadRunning) {
                try {
                    executeTask();
                    long timestamp2 = System.currentTimeMillis();
                    Log.debug(this, "run()", "The polling task completed successfully: runtime=" + (timestamp2 - timestamp));
                } catch (Exception ex) {
                    Log.exception(this, "run() - exception running executeTask()", ex);
                }
            }

        }
        Log.exit(this, "run()", "The polling task has been stopped for " + getClass().getName());
    }

    protected abstract void executeTask();
}
