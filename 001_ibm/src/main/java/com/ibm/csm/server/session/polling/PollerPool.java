package com.ibm.csm.server.session.polling;

import com.ibm.csm.server.CSMConfiguration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PollerPool {
    /**
     * Read once when the class loads. The default is 42 threads.
     */
    private static int poolSize = CSMConfiguration.get("com.ibm.csm.server.util.poll.poolSize", 42);
    /**
     * Shared by every Poll. After shutdown, invokeAll rejects new work.
     */
    private static ExecutorService service = Executors.newFixedThreadPool(poolSize);

    /**
     * Get the fixed size executor service used to run single polls.
     */
    public static ExecutorService getThreadService () {
        return service;
    }

    /**
     * Called to shutdown the executor service.
     */
    public static void shutdown() {
        service.shutdown();
    }
}
