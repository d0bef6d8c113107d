/*
 * Runs one daemon thread per process that waits on a reference queue and calls closeAsLeak on each
 * DBCmdHandler phantom reference it dequeues. Live references are tracked in a static synchronized
 * set. Each add adjusts the thread's priority to the set size, and above the highest threshold the
 * adding thread itself drains one reference before continuing.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;

import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class DBCmdHandlerCleanupThread extends Thread {

    /**
     * Incremented on every add; never reduced.
     */
    private AtomicLong totalCount = new AtomicLong(0);
    /**
     * Counts leaks only through calls to recordLeak.
     */
    private AtomicLong leakCount = new AtomicLong(0);

    private final ReferenceQueue<? super DBCmdHandler> referenceQueue;
    private static final Set<DBCmdHandlerPhantomReference> phantomReferences = Collections.synchronizedSet(new HashSet<DBCmdHandlerPhantomReference>());

    private static DBCmdHandlerCleanupThread instance = null;
    /**
     * Clamped to at least 1 ms because ReferenceQueue.remove treats 0 as wait forever and rejects
     * negative values.
     */
    private static final int WAIT_TIME = Math.max(1, CSMConfiguration.get("com.ibm.csm.server.db.DBCmdHandlerCleanupThread.WAIT_TIME", 10000));
    private static final int NORM_THRESHHOLD = Math.max(1, CSMConfiguration.get("com.ibm.csm.server.db.DBCmdHandlerCleanupThread.NORM", 1000));
    /**
     * Each threshold is forced above the one before it. Example: NORM 1000 with HIGH configured as
     * 500 gives HIGH 1001.
     */
    private static final int HIGH_THRESHHOLD = Math.max(NORM_THRESHHOLD + 1, CSMConfiguration.get("com.ibm.csm.server.db.DBCmdHandlerCleanupThread.HIGH", 10000));
    private static final int ABSURD_THRESHHOLD = Math.max(HIGH_THRESHHOLD + 1, CSMConfiguration.get("com.ibm.csm.server.db.DBCmdHandlerCleanupThread.ABSURD", 100000));
    private static final long ABSURD_WAIT_TIME = Math.max(1L, CSMConfiguration.get("com.ibm.csm.server.db.DBCmdHandlerCleanupThread.ABSURD_WAIT_TIME", 1000L));

    /**
     * Synchronized so that concurrent first callers create and start exactly one thread.
     */
    public static synchronized DBCmdHandlerCleanupThread getCleanupThread() {

        if (instance == null) {
            instance = new DBCmdHandlerCleanupThread();
            instance.start();
        }
        return instance;
    }

    private DBCmdHandlerCleanupThread() {
        super("DBCmdHandlerCleanupThread");
        // As a daemon, this thread does not keep the JVM alive after other threads finish.
        this.setDaemon(true);
        this.referenceQueue = new ReferenceQueue<DBCmdHandler>();
    }

    public void run() {

        while (true) {
            dequeueReference(WAIT_TIME);
        }
    }

    private void dequeueReference(long wait) {
        try {
            // Returns null when the wait times out, and the loop in run then simply polls again.
            DBCmdHandlerPhantomReference reference = (DBCmdHandlerPhantomReference) this.referenceQueue.remove(wait);
            if (reference != null) {
                reference.closeAsLeak();
            }
        } catch (InterruptedException ie) {
            Log.exception(this, "dequeueReference", ie);
        }
    }

    public ReferenceQueue<? super DBCmdHandler> getReferenceQueue() {
        return referenceQueue;
    }

    /**
     * Between NORM and HIGH the priority is left as it was, so it drops back to normal only once
     * the backlog falls below NORM.
     */
    public void add(DBCmdHandlerPhantomReference dbCmdHandlerPhantomReference) {
        int size = this.getSize();
        if (size > ABSURD_THRESHHOLD) {
            Log.warning(this, "add", "Really behind on DBCmdHandlers: " + size);
            // Runs on the caller's thread, blocking the caller for up to ABSURD_WAIT_TIME ms to
            // close at most one reference.
            dequeueReference(ABSURD_WAIT_TIME);
        }
        else if (size > HIGH_THRESHHOLD) {
            Log.warning(this, "add", "Behind on DBCmdHandlers - raising cleanup thread priority: " + size);
            this.setPriority(Thread.MAX_PRIORITY);
        }
        else if (size < NORM_THRESHHOLD) {
            this.setPriority(Thread.NORM_PRIORITY);
        }
        phantomReferences.add(dbCmdHandlerPhantomReference);
        totalCount.incrementAndGet();
    }
    public boolean remove(DBCmdHandlerPhantomReference dbCmdHandlerPhantomReference) {
        return phantomReferences.remove(dbCmdHandlerPhantomReference);
    }

    public int getSize() {
        return phantomReferences.size();
    }

    public long getTotal() {
        return totalCount.get();
    }

    public long getLeakCount() {
        return leakCount.get();
    }

    public void recordLeak() {
        leakCount.incrementAndGet();
    }
}
