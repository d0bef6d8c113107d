/*
 * Owns seven polling tasks. The constructor creates them, shutdown calls shutdown on each, and
 * startup hands each one to a new Thread only after a shutdown has run. Because isRunning starts
 * true, calling startup on a freshly built manager does nothing. The async start and stop calls
 * pass the session name, sequence name and number straight to the async devices task.
 */
package com.ibm.csm.server.session.polling;

/**
 * This class controls the needed polling that CSM needs to do.
 */
public final class PollingManager {
    private final Ess800PprcPollingTask ess800HSIBPolling;
    private final Ess800PprcPollingTask ess800PprcPolling;
    private final Ess800FcPollingTask ess800FcPolling;
    private final EssAsyncDevicesPollingTask essAsyncDevicesPolling;
    private final SvcRemotePairPollingTask svcRemotePolling;
    private final XIVRemotePairPollingTask xivRemotePolling;
    private final FailedOverPoller failedOverPolling;
    /**
     * Read and written only inside the synchronized startup and shutdown; it is what keeps startup
     * from launching a second set of threads.
     */
    private boolean isRunning = true;

    /**
     * The constructor instantiates all the polling tasks.
     */
    public PollingManager() {
        // Two instances of the same task type: this one is built with the "HSIB" argument and the
        // next one with its no-argument constructor.
        ess800HSIBPolling = new Ess800PprcPollingTask("HSIB");
        ess800PprcPolling = new Ess800PprcPollingTask();
        ess800FcPolling = new Ess800FcPollingTask();
        essAsyncDevicesPolling = new EssAsyncDevicesPollingTask();
        svcRemotePolling = new SvcRemotePairPollingTask();
        xivRemotePolling = new XIVRemotePairPollingTask();
        failedOverPolling = new FailedOverPoller();
        isRunning = true;
    }

    /**
     * Shutdown the PollingManager.
     */
    public final synchronized void shutdown() {
        // Cleared first, so that a later startup call launches the tasks again.
        isRunning = false;
        ess800HSIBPolling.shutdown();
        ess800PprcPolling.shutdown();
        ess800FcPolling.shutdown();
        essAsyncDevicesPolling.shutdown();
        svcRemotePolling.shutdown();
        xivRemotePolling.shutdown();
        failedOverPolling.shutdown();
    }

    /**
     * Startup the PollingManager.
     */
    public final synchronized void startup() {
        // Only shutdown clears isRunning, so this branch runs only after a shutdown.
        if (!isRunning) {
            isRunning = true;

            // Each task object is passed to a new Thread as its Runnable, so its run method
            // executes on that new thread.
            Thread thread = new Thread(ess800HSIBPolling);
            thread.start();

            thread = new Thread(ess800PprcPolling);
            thread.start();

            thread = new Thread(ess800FcPolling);
            thread.start();

            thread = new Thread(essAsyncDevicesPolling);
            thread.start();

            thread = new Thread(svcRemotePolling);
            thread.start();

            thread = new Thread(xivRemotePolling);
            thread.start();

            thread = new Thread(failedOverPolling);
            thread.start();
        }
    }

    /**
     * Starts the async device polling for the given session.
     * @param csmSessionName
     * @param csmSequenceName
     * @param sessionNumber
     */
    public final void startAsyncDevicePolling(String csmSessionName, String csmSequenceName, int sessionNumber) {
        essAsyncDevicesPolling.startAsyncDevicePolling(csmSessionName, csmSequenceName, sessionNumber);
    }

    /**
     * Stops the async device polling for the given session.
     * @param csmSessionName
     * @param csmSequenceName
     * @param sessionNumber
     */
    public final void stopAsyncDevicePolling (String csmSessionName, String csmSequenceName, int sessionNumber) {
        essAsyncDevicesPolling.stopAsyncDevicePolling(csmSessionName, csmSequenceName, sessionNumber);
    }
}
