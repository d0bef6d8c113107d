/*
 * Runs driver state checks and HSIB checks one at a time on the "CSMSEC" thread service, taking
 * one queued check per call to work. add() drops any check whose name is already queued. It
 * submits this processor to the pool only when inPool flips from false to true. work() takes the
 * head of the queue and runs it under the session lock, then resubmits itself if checks remain or
 * clears inPool. Because resubmission happens only after a check finishes, at most one submission
 * is outstanding and checks run in FIFO order.
 */
package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.ThreadServiceNotFoundException;
import com.ibm.csm.util.thread.Work;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class StateMgrStateCheckProcessor implements Work {

    /**
     * Pending checks in arrival order; every add and remove holds this list's monitor.
     */
    private List<Check> q;
    /**
     * True from the first add after the queue drained until work finds the queue empty; only add
     * and work change it, both under q's lock.
     */
    private AtomicBoolean inPool;
    private final ThreadService ts;

    public StateMgrStateCheckProcessor() {
        q = new ArrayList<>();
        inPool = new AtomicBoolean(false);

        // A missing thread service aborts construction, since the final ts field cannot be left
        // unassigned.
        try {
            ts = ThreadService.getThreadService("CSMSEC");
        } catch (ThreadServiceNotFoundException e) {
            Log.exception(this, "<init>", e);
            throw new RuntimeException(e);
        }
    }

    public void addStateCheck(DriverLocal drv) {
        add(new StateCheck(drv));
    }

    public void addHSIBCheck(DriverLocal drv) {
        add(new HSIBCheck(drv));
    }

    private void add(Check check) {
        synchronized (q) {
            // Equality is by name, so a repeat request while one is pending is dropped. Once a
            // check has been removed to run, the same name can be queued again.
            if (q.contains(check)) {
                Log.trace(this, "add", "Check is already in the queue " + check.getName());
                return;
            }
            q.add(check);
            // Only the first add after the queue drains submits the processor; later adds just
            // append and are picked up through the resubmission in work.
            if (inPool.compareAndSet(false, true)) {
                putInThreadPool();
            }
        }
    }

    private void putInThreadPool() {
        ts.addWork(this);
    }

    @Override
    public void work() {
        Log.entry(this, "work", "Doing the work | count = " + q.size());
        Check checkToRun = null;
        synchronized (q) {
            // The list is non-empty here, because the processor is submitted only right after an
            // add or when the queue still holds entries.
            checkToRun = q.remove(0);
        }
        try {
            if (checkToRun != null) {
                checkToRun.check();
            }
        } catch (Throwable t) {
            Log.exception(this, "work", t);
        } finally {
            // Deciding under the lock keeps add and work consistent. A racing add either sees
            // inPool still true and is served by this resubmission, or sees it false and submits
            // itself.
            synchronized (q) {
                if (q.isEmpty()) {
                    Log.trace(this, "work", "No more on the queue, going to remove from map.");
                    inPool.set(false);
                } else {
                    putInThreadPool();
                }
            }
        }
        Log.exit(this, "work", "Queue size approx ~ " + q.size());
    }

    /**
     * Keyed by session, sequence and driver, so each driver has at most one pending state check.
     */
    static class StateCheck extends Check {

        private final String name;

        public StateCheck(DriverLocal drv) {
            super(drv);

            this.name = drv.getSessionName() + ":" + drv.getSequenceName() + ":" + drv.getDriverName();
        }

        @Override
        public void specificCheck() {
            DriverControl dc = drv.getCgInfo();
            dc.stateCheck();
        }

        @Override
        public String getName() {
            return name;
        }

    }

    /**
     * Base of both queued checks. check() looks up the StateMgr for the driver's session, runs
     * specificCheck under that session's lock, then refreshes StateMgr information. equals and
     * hashCode use only getName(), which drives deduplication in the queue.
     */
    abstract static class Check {
        protected final DriverLocal drv;

        public Check(DriverLocal drv) {
            this.drv = drv;

        }

        public abstract void specificCheck();

        public abstract String getName();

        public void check() {
            Log.entry(this, "check", "Running check for " + getName());
            StateMgr sMgr = StateMgr.getStateMgr(drv.getSessionName());
            // With no StateMgr for the session name, the check is skipped and only traced.
            if (sMgr == null) {
                Log.exit(this, "check", "StateMgr is null for " + drv.getSessionName() + ", continuing");
                return;
            }
            SessionLock lock = sMgr.getSessionLock();
            // The refresh runs only if specificCheck returns normally. An exception from either is
            // logged, and the lock is released in finally.
            try {
                lock.lockSession();
                specificCheck();
                sMgr.updateStateMgrInformation(false, false);
            } catch (Exception e) {
                Log.exception(this, "Error calling stateCheck() on ESS driver", e);
            } finally {
                lock.unlockSession();
            }
            Log.exit(this, "check");
        }

        /**
         * Two checks with equal names match even across subclasses, and hashCode uses the same
         * name so the two stay consistent.
         */
        @Override
        public boolean equals(Object o) {
            // ok so this will match against subclasses
            if (!(o instanceof Check))
                return false;
            Check c = (Check) o;
            return this.getName().equals(c.getName());
        }

        @Override
        public int hashCode() {
            return getName().hashCode();
        }

    }

    /**
     * Keyed by session and sequence only, so all drivers of a sequence share one pending HSIB
     * check, which keeps the driver from the first queued request.
     */
    static class HSIBCheck extends Check {

        private final String name;

        public HSIBCheck(DriverLocal drv) {
            super(drv);
            this.name = drv.getSessionName() + ":" + drv.getSequenceName();
        }

        @Override
        public void specificCheck() {
            ZOSHyperswapManager.getInstance().runHSIBStateCheck(drv, true);
        }

        @Override
        public String getName() {
            return name;
        }

    }

}
