package com.ibm.csm.server.session.events;

import com.ibm.csm.server.log.Log;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.ThreadServiceNotFoundException;
import com.ibm.csm.util.thread.Work;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Allows work to be queued up FIFO without using any thread and then thread is
 * started when work exists and thread is stopped when work is complete.
 * 
 */
public class NamedWorkQueues {

    /** The work queues */
    private HashMap<String, Handler> queueMap = new HashMap<String, Handler>();

    /**
     * Add a bundle of work to a named queue
     * 
     * @param name
     *            the name for the queue. If the queue is not present, a new one
     *            is created and started.
     * @param bundle
     *            the contents
     */
    public void add(String name, WorkBundle bundle) {
        // The map lock is held only for the lookup or create, so queueing work under one name
        // never waits on another name's handler.
        Handler h = null;
        synchronized (queueMap) {
            h = queueMap.get(name);
            if (h == null) {
                h = new Handler(name);
                queueMap.put(name, h);
            }
        }

        //Now that we are not holding up the map lock
        //put our new piece of work into the queue. If this is a new handler then
        //the add method will make sure the handler gets scheduled.
        h.add(bundle);
    }

    /**
     * Runs the bundles of one named queue, one bundle per scheduled run, and
     * schedules itself again while bundles remain.
     */
    private class Handler implements Work {

        /**
         * Bundles of one name run strictly one after another, because at most one run of a handler
         * is scheduled at a time.
         */
        private final ConcurrentLinkedQueue<WorkBundle> queue = new ConcurrentLinkedQueue<WorkBundle>();
        private final String name;
        private final AtomicBoolean inPool = new AtomicBoolean(false);
        private final ThreadService ts;
        private final Object lock = new Object();
        /** Set under lock once this handler has left the map. */
        private boolean removed = false;
        /**
         * Updated under lock but read without it, so the value is used only in log text.
         */
        private int count = 0; // approximate count only

        public Handler(String name) {
            this.name = name;
            try {
                // If the service is missing, the RuntimeException leaves add() before the handler
                // is put in the map.
                ts = ThreadService.getThreadService("CSMSEC");
            }
            catch (ThreadServiceNotFoundException e) {
                // unexpected don't bother translating
                Log.exception(this, "<init>", e);
                throw new RuntimeException(e);
            }
        }

        public void add(WorkBundle b) {
            synchronized (lock) {
                if (removed) {
                    // This handler has left the map, so the bundle goes to the current handler.
                    NamedWorkQueues.this.add(name, b);
                    return;
                }
                queue.add(b);
                count++;

                // Only the add that flips inPool from false to true schedules a run. Later adds
                // rely on work() to reschedule.
                if (inPool.compareAndSet(false, true)) {
                    putInThreadPool();
                }
            }
        }

        public void work() {
            Log.entry(this, "work", "Doing the work for name = " + name + " | count = " + count);
            // One bundle per run; poll needs no lock because only one run of this handler is
            // active.
            WorkBundle b = queue.poll();
            if (b != null) {
                try {
                    b.doWork();
                }
                catch (RuntimeException e) {
                    Log.exception(this, "work", e);
                }
            }

            synchronized (lock) {
                count--;
                if (queue.isEmpty()) {
                    Log.trace(this, "work", "No more on the queue, going to remove from map."); 
                    
                    // we are done with this queue
                    synchronized (queueMap) {
                        // The map removal and the inPool reset happen under the same lock that
                        // add() takes. A bundle added concurrently is either seen by isEmpty or
                        // finds this handler removed and is passed to a new handler.
                        queueMap.remove(name);
                        removed = true;
                    }
                    inPool.set(false);
                }
                else {
                    // Each remaining bundle gets its own scheduled run instead of being looped
                    // over here.
                    putInThreadPool();
                }
            }

            Log.exit(this, "work", "Queue size approx ~ " + count);
        }

        private void putInThreadPool() {
            ts.addWork(this);
        }
    }

    /**
     * Bundle of work to be done. We must use a callback for this so that we can
     * group all of the operations on a queue into a single piece of work. It is
     * also asynchronous from the thread adding the work.
     * 
     */
    interface WorkBundle {

        /**
         * Runs on a thread-service thread, not on the thread that called add().
         */
        public void doWork();
    }
}
