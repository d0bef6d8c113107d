package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionAutoRestartFailedEvent;
import com.ibm.csm.common.communication.SessionAutoRestartProcessedEvent;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for sending events from a State Manager.
 *  @param <S> -  type of SessionOverview
 */
public abstract class StateMgrEventPoster<S extends SessionOverview> implements Work {

    /**
     * default delay between posting events
     */
    private static long DEFAULT_DELAY = 15000;     // 15 seconds

    /**
     * delay between posting events
     */
    private long eventDelay = DEFAULT_DELAY;       // default

    /**
     * last time an event was sent
     */
    private long timeLastEventSent = 0;


    /**
     * locked used while posting events
     */
    private Object POST_EVENT_LOCK = new Object();

    /**
     * last object sent
     */
    private S lastObjectSent = null;

    /**
     * relates to whether work is waiting for processing
     */
    private AtomicBoolean isWaiting = new AtomicBoolean(false);

    /**
     * state manager
     */
    private final StateMgr sm;

    /**
     * relates to whether there is a reason to continue posting events
     */
    private boolean isPosterTurnedOff = false;

    /**
     * Constructor
     * @param stateMgr - Session State Manager
     */
    public StateMgrEventPoster(StateMgr stateMgr) {
        super();
        this.sm = stateMgr;
    }

    // abstract methods that override provide implementation for 
    /**
     * merge specific
     * @param newOverview - new object to use
     * @return merged if necessary
     */
    abstract protected S mergeWithLastSpecific(S newOverview);

    /**
     * build the CSM event
     * @param overview - the overview object
     * @return the CSM event
     */
    abstract protected CSMEvent buildEvent(S overview);

    /**
     * get Object from state manager. This is for use when the event is needed, so always must be created
     * @return the state manager overview object
     */
    abstract protected S getObjectFromStateMgr();

    /**
     * posts event by building and sending when necessary
     */
    public void throwEvent() {
        throwEvent(false);
    }

    /**
     * throws the session overview event. 
     * 
     * @param forceThrow - if true, will always throw the event
     */
    public void throwEvent(boolean forceThrow) {
        final String METHOD = "throwEvent";
        Log.entry(this, METHOD, "forceThrow: " + forceThrow);
        // we are shutting down event posting
        if (isPosterTurnedOff) {
            return;
        }
        // Forced or significant updates are posted now. Anything else is deferred to a scheduled
        // run.
        if (forceThrow || needToThrowEvent()) {
            // throw an event, need to do some data merging
            buildAndPostEvent();
        } else {
            // delay posting the event for a time period
            postponeSessionInfoEvent();
        }
    }

    /**
     * @return TRUE if state manager has changed enough to send an event
     */
    protected boolean needToThrowEvent() {
        // The null check runs first, so the change checks, which dereference lastObjectSent, only
        // run once something has been sent.
        return needToThrowDueToNeverThrowingBefore() || needToThrowDueToImportantChange() || needToThrowDueToBeenALongTime();
    }

    /**
     * if we have never thrown an event
     * @return TRUE if no previous event has been sent
     */
    private boolean needToThrowDueToNeverThrowingBefore() {
        return lastObjectSent == null;
    }

    /**
     * get the last full overview object sent
     * @return the last full overview object sent
     */
    public S getLastSent() {
        return lastObjectSent;
    }

    /**
     * 
     * @param obj - session overview  object
     */
    protected void setLastObjectSent(S obj) {
        lastObjectSent = obj;
    }

    /**
     * checks there has and adequate amount of time since the last event has been sent
     * @return TRUE if we should build and send an event
     */
    private boolean needToThrowDueToBeenALongTime() {

        long currTime = System.currentTimeMillis();
        // With the default 15000 ms, a last send at 100000 and now 115000 gives 15000 >= 15000, so
        // it posts. Math.abs also counts a clock set back by the delay or more.
        if (Math.abs(currTime - timeLastEventSent) >= eventDelay) {
            return true;
        }
        return false;
    }

    /**
     * checks if major elements of the state manager have changed
     * 
     * @return TRUE if our state has changed and we should create an event
     */
    protected boolean needToThrowDueToImportantChange() {
        // Callers must ensure lastObjectSent is non-null. Every check here except
        // didStartRoleChange dereferences it.
        return didStateChange() || didStatusChange() || didCopySetCountChange() ||
               didProdRoleWithModeChange() || didHyperSwapStateChange() 
               || didPairStateCountChange() || didStartRoleChange();
    }
    
    /**
     * checks whether the number of device pairs for each state changed; not tracked by default
     * @return TRUE if the count changed for one of the states
     */
    protected boolean didPairStateCountChange() {
        return false;
    }

    /**
     * check if the starting role has changed since that belong in event
     * @return - TRUE if starting role has changed
     */
    private boolean didStartRoleChange() {
        final String METHOD = "didStartRoleChange";
        // Reports no change when nothing was sent, the last object has no copy rules, or the
        // current starting role is null.
        if (lastObjectSent != null) {
            String startRole = sm.getCopyRules().getStartingProductionRole();
            CopyRules lastSentRules = lastObjectSent.getCopyRules();
            if (lastSentRules != null) {
                String lastStartRole = lastSentRules.getStartingProductionRole();
                Log.trace(this, METHOD, "startRole: " + startRole + " lastStartRole: " + lastStartRole);
                if (startRole != null) {
                    return !startRole.equals(lastStartRole);
                }
            }
        }
        return false;
    }

    /**
     * check if any part of the hyper swap state that is used in constructing an event has changed; not tracked by default
     * @return - TRUE if the HyperSwap state has changed
     */
    protected boolean didHyperSwapStateChange() {
        return false;
    }

    /**
     * check if state has changed since last event for this session
     * @return TRUE is state has changed
     */
    private boolean didStateChange() {
        String currentState = sm.getState();
        String lastState = lastObjectSent.getState();
        // The state manager's current state must be non-null for this comparison.
        return !currentState.equals(lastState);
    }

    /**
     * check if status has changed since the last event
     * @return TRUE is status has changed
     */
    private boolean didStatusChange() {
        int currentStatus = sm.getStatus();
        int lastStatus = lastObjectSent.getStatus();
        return currentStatus != lastStatus;
    }

    /**
     * check whether number of copy sets has changed since the last event was posted for this session
     * @return TRUE is copy set count changed
     */
    private boolean didCopySetCountChange() {
        int currentCpSetCount = sm.getNumCopysets();
        int lastCpSetCount = lastObjectSent.getNumCopysets();
        return currentCpSetCount != lastCpSetCount;
    }

    /**
     * check if the production role with mode has change since the last event was posted for this session.
     * @return TRUE if the production role has changed
     */
    private boolean didProdRoleWithModeChange() {
        String currentProdRoleWithMode = sm.getProductionRole();
        String lastProdRoleWithMode = lastObjectSent.getProductionRoleWithMode();
        // The state manager's production role must be non-null for this comparison.
        return !currentProdRoleWithMode.equals(lastProdRoleWithMode);
    }

    /**
     * merges the new info with data that has not changed from the last posted event. 
     * This is done so we can use the full overview object model
     * @param newSI - version of the object with new information in it
     * @return the merged overview object, with data from the full object model
     */
    protected S mergeWithLast(S newSI) {
        // The first event is sent whole. Later ones are merged with the previous object by the
        // subclass.
        if (lastObjectSent == null) {
            return newSI;
        }
        return mergeWithLastSpecific(newSI);
    }

    /**
     * builds the event from the current state manager data and posts it
     */
    private void buildAndPostEvent() {
        final String METHOD = "buildAndPostEvent";
        Log.entry(this, METHOD);
        // The current object is built outside the lock. Merging, recording, timestamping and
        // posting happen together under the lock, so concurrent posters cannot interleave updates
        // to lastObjectSent.
        S newSI = getObjectFromStateMgr();
        CSMEvent event = null;
        S updatedSI = null;
        synchronized (POST_EVENT_LOCK) {
            updatedSI = mergeWithLast(newSI);
            setLastObjectSent(updatedSI);
            timeLastEventSent = System.currentTimeMillis();
            event = buildEvent(updatedSI);
            postEvent(event);
        }
        // Logging reads the merged object after the lock is released.
        String sessionName = updatedSI.getSessionName();
        String state = updatedSI.getState();
        String prev_state = updatedSI.get_prev_state();
        int status = updatedSI.getStatus();
        boolean isRecoverable = updatedSI.isRecoverable();
        Log.exit(this, METHOD, "posted session related event " + event.getEventNumber() + " created on " + event.getCreatedTime()
                + " - sessionName: " + sessionName + " " + state + "(" + prev_state + ") " + state + " " +
                        status + " " + isRecoverable);
    }

    /**
     * Posts auto restart processed event with the SessionInfo object from the state manager
     * 
     * @param delaytime - the auto restart delay time
     */
    public void throwAutoRestartProcessedEvent(int delaytime) {
        // Auto restart events bypass throttling, do not check whether the poster is shut down, and
        // do not update the last sent object or time.
        SessionInfo newSI = getStateMgr().getSessionInfo();
        SessionAutoRestartProcessedEvent event = new SessionAutoRestartProcessedEvent(newSI, delaytime);
        postEvent(event);
        Log.exit(this, "buildAndPostAutoRestartProcessedEvent", "posted session auto restart processed event for session " + newSI.getSessionName());
    }
    
    /**
     * Posts the auto restart failed event with the SessionInfo object from the state manager
     */
    public void throwAutoRestartFailedEvent() {
        SessionInfo newSI = getStateMgr().getSessionInfo();
        SessionAutoRestartFailedEvent event = new SessionAutoRestartFailedEvent(newSI);
        postEvent(event);
        Log.exit(this, "buildAndPostAutoRestartFailedEvent", "posted session auto restart failed event for session " + newSI.getSessionName());
    }


    /**
     * @param event that needs to be posted
     */
    protected void postEvent(CSMEvent event) {
        EventService.postEvent(event);
    }

    /**
     * postpones the sessionInfo event until currentTime + eventDelay
     */
    private void postponeSessionInfoEvent() {
        triggerWork();
    }

    /**
     * Trigger this work to run. Can be called manually but typically this
     * work is used for postponing events from the throwEvent method
     */
    public void triggerWork() {
        // Only one deferred run can be pending. For example, three deferred throwEvent calls
        // within the delay lead to a single scheduled run, which reads the state current at that
        // time.
        if (isWaiting.compareAndSet(false, true)) {
            // schedule the postponed event
            SchedulerService ss = SchedulerService.getScheduler("CSMSRV");
            // Runs on the CSMSRV scheduler eventDelay milliseconds from now.
            ss.schedule(this, System.currentTimeMillis() + eventDelay);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.csm.util.thread.Work#work()
     */
    @Override
    public void work() {
        // post the postponed event and allow new work to be scheduled
        throwEvent();
        // isWaiting is cleared only after throwEvent returns. A deferral requested during this run
        // therefore cannot schedule another run.
        isWaiting.set(false);
    }

    /**
     * set event delay
     * @param delay - delay between minimum delay between events
     */
    protected void setEventDelay(long delay) {
        // The delay controls both the throttle window and how far ahead deferred runs are
        // scheduled.
        eventDelay = delay;
    }

    /**
     * 
     * @return most recent state manager
     */
    protected StateMgr getStateMgr() {
        return sm;
    }

    /**
     * use to shutdown this poster
     */
    public void shutdown() {
        final String METHOD = "shutdown";
        Log.entry(this, METHOD);
        // Set first so throwEvent returns at once. Nothing shown here turns the poster back on.
        isPosterTurnedOff = true;
        SchedulerService ss = SchedulerService.getScheduler("CSMSRV");
        // Cancels any pending deferred run, then clears isWaiting so no stale flag remains.
        ss.cancel(this);
        isWaiting.set(false);
        Log.exit(this, METHOD);
    }

}
