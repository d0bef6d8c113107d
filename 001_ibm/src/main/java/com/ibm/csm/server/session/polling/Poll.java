package com.ibm.csm.server.session.polling;

import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.Work;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A class that provides a convenience wrapper for executing polling behavior.  Each
 * 'polling loop' is scheduled on a configured thread service, and a set of single polls
 * (Callables) can be run through runSinglePolls().
 *
 * <p>Simply implement the abstract method poll, and then call start() to have the polling
 * loop run.  Additional callbacks are provided to customize the behavior.</p>
 *
 * <p>If setIsDonePolling(true) is called then doCompletionActions() will be called.  Otherwise,
 * if we are not stopping, doRescheduleActions() is called and the re-polling is scheduled.
 */
public abstract class Poll implements Work {
    /**
     * 15 * 1000 = 15000 ms.
     */
    private static final long DEFAULT_WAIT_TIME = 15 * 1000; // 15 seconds in ms
    private AtomicBoolean isStopping = new AtomicBoolean(false);
    private AtomicBoolean isDonePolling = new AtomicBoolean(false);
    private final String threadPool;
    private final long waitTime;
    /**
     * With an empty collection, runSinglePolls marks polling done at once.
     */
    private Collection<Callable<Boolean>> singlePollers = new ArrayList<Callable<Boolean>>();
    /**
     * Null until runSinglePolls first runs, so drainTheQueue does nothing before then.
     */
    private List<Future<Boolean>> theFutures = null;

    /**
     * Constructor that defaults to the "CSMSEC" thread pool.
     */
    public Poll () {
        this.threadPool = "CSMSEC";
        waitTime = DEFAULT_WAIT_TIME;
    }

    /**
     * Constructor.  You can choose a specific thread pool / scheduler to run the polling loop on.
     * @param threadPool the name of the thread pool and scheduler
     * @param waitTime the delay in ms before polling again
     */
    public Poll (String threadPool, long waitTime) {
        this.threadPool = threadPool;
        this.waitTime = waitTime;
    }

    /**
     * A poll operation is started. Adds the work to the configured thread pool.
     */
    public void start () {
        // Submitted once. Later runs come from the scheduler via scheduleForRepoll.
        ThreadService.getThreadService(threadPool, RMLog.log).addWork(this);
    }

    /**
     * The Work entry point.
     */
    @Override
    public void work () {
        final String METHOD = "work";
        Log.entry(this, "work");
        try {
            // If prePoll or poll throws, postPoll still runs, but no repoll is scheduled and the
            // loop ends.
            prePoll();
            poll();
            // Done takes precedence over stopping.
            if (isDonePolling.get()) {
                doCompletionActions();
            }
            else {
                if (isStopping.get()) {
                    Log.trace(this, "work", "shutting down this poller before poll complete.");
                }
                else {
                    Log.trace(this, "work", "need to poll again");
                    doRescheduleActions();
                    scheduleForRepoll();
                }
            }
        }
        finally {
            postPoll();
        }
        Log.exit(this, "work");
    }

    /**
     * Set the collection of Callable objects that make up the single polls to be executed.
     * @param singlePollers the collection of single Callable polls
     */
    public void setSinglePolls (Collection<Callable<Boolean>> singlePollers) {
        this.singlePollers = singlePollers;
    }

    /**
     * This method needs to be called from the poll() method to cause the polls set into the
     * singlePollers Collection to be run.  It uses invokeAll on the poller pool.
     * If a call results in a false Boolean getting returned then this polling loop stops
     * working on this poll.  Otherwise after all polls are run it will cause isDonePolling
     * to be set to true.
     */
    public void runSinglePolls () {
        final String METHOD = "runSinglePolls";
        Log.entry(this, "runSinglePolls", "size = " + singlePollers.size());
        try {
            // invokeAll blocks until every call has finished, so get() below does not wait.
            // Results are checked in order, and the first false returns without marking done, so
            // work() schedules a repoll.
            theFutures = PollerPool.getThreadService().invokeAll(singlePollers);
            for (Future<Boolean> future : theFutures) {
                boolean result = future.get();
                if (!result) return;
            }
            setIsDonePolling(true);
        }
        catch (InterruptedException ie) {
            Log.exception(this, "runSinglePolls", ie);
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // A call that threw leaves polling not done, so the loop repolls.
            Log.exception(this, "runSinglePolls", e);
        }
        Log.exit(this, "runSinglePolls");
    }

    public void drainTheQueue () {
        final String METHOD = "drainTheQueue";
        Log.entry(this, "drainTheQueue");
        if (theFutures == null) return;
        for (Future<Boolean> r : theFutures) {
            // Cancels without interrupting calls that are running.
            r.cancel(false);
        }
        Log.exit(this, "drainTheQueue");
    }

    /**
     * The implementor should have internal logic that sets isDonePolling to true when a poll's
     * repetitive behavior should no longer continue.
     */
    public void setIsDonePolling (boolean value) {
        isDonePolling.set(value);
    }

    /**
     * @return true If the polling loop action should exit immediately.
     */
    public boolean isPollExiting () {
        return isStopping.get() || isDonePolling.get();
    }

    /**
     * The actual polling behavior that gets invoked as part of work().
     */
    public abstract void poll();

    /**
     * Called after poll() has run when polling is neither done nor stopping, just before
     * the re-poll is scheduled.
     */
    public void doRescheduleActions () {
    }

    /**
     * Called after poll() has run when polling is done.
     */
    public void doCompletionActions () {
    }

    public void prePoll () {
    }

    /**
     * Called at the end of work() to handle any cleanup required regardless of if a reschedule or done polling.
     */
    public void postPoll () {
    }

    /**
     * Called from work() after doRescheduleActions() to schedule the next poll.
     */
    private void scheduleForRepoll () {
        SchedulerService ss = getSchedulerService();
        // Measured from the end of this run, so the period is run time plus waitTime.
        ss.schedule(this, new Date(System.currentTimeMillis() + waitTime));
    }

    protected SchedulerService getSchedulerService () {
        // The scheduler shares the name of the thread pool.
        return SchedulerService.getScheduler(threadPool);
    }
}
