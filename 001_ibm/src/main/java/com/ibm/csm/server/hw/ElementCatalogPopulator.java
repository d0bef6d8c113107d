/*
 * Keeps an element catalog in step with one box by fetching the box's elements, diffing them
 * against a tracked snapshot and queuing the differences, tagged with an event ID, to the box's
 * catalog communicator. work() runs on a lazily created scheduler, and atomic flags allow one
 * population at a time and record requests that arrive mid-run. The finally block of work() picks
 * the next delay: zero after a pending request, 30 seconds after a failure, or the subclass
 * interval otherwise. Event IDs advance under a mutex, so the ID that reinitialize() returns can
 * match the one the next run stamps. Subclasses supply the element retrieval and the interval.
 */
package com.ibm.csm.server.hw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.events.ElementCatalogPopulationID;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.Work;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class represents a populator for a backend repository to the element catalog.
 * 
 */
public abstract class ElementCatalogPopulator implements Work {

    public static final int DEFAULT_REFRESH_INTERVAL_SECS = 3600;
    /**
     * Seconds each startup wait polls before giving up; the loops multiply it by 1000, so 120
     * gives a 120000 ms deadline with checks about once a second.
     */
    protected static final int WAIT_TIME_STARTUP = 120;
    private final SchedulerHelper scheduler = new SchedulerHelper();

    /**
     * 30 seconds becomes 30000 ms, the delay runSooner() uses when the previous run failed.
     */
    private static final long MILLIS_BETWEEN_FAILED_ATTEMPTS = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);

    private BoxManager boxManager;
    /**
     * Guards currentEventID so that reading the next ID and storing it in incrementEventID()
     * happen as one step.
     */
    private final Object EVENT_ID_MUTEX = new Object();
    // access guarded by EVENT_ID_MUTEX
    private ElementCatalogPopulationID currentEventID;
    /**
     * Set true at construction and false by stopThread(); work() checks it on entry, after
     * retrieval and in its finally block.
     */
    private AtomicBoolean threadRunning = new AtomicBoolean(false);
    /**
     * Lets only the first run seed the change tracker from the catalog.
     */
    private AtomicBoolean hasStarted = new AtomicBoolean(false);

    private AtomicBoolean isPopulationInProgress = new AtomicBoolean(false);
    /**
     * Set when a refresh or an overlapping work() call arrives during a run; the finally block of
     * work() then schedules the next run immediately.
     */
    private AtomicBoolean isRequestPending = new AtomicBoolean(false);
    /**
     * Set by the two failure handlers and cleared by runSooner() as it applies the 30 second
     * delay, so one failure delays only one run.
     */
    private AtomicBoolean lastPopulationFailed = new AtomicBoolean(false);
    /**
     * Makes the first applied change set print the volume count even when the total element count
     * did not change.
     */
    private AtomicBoolean issuedInitialMessage = new AtomicBoolean(false);

    private final AtomicBoolean revalidateOption = new AtomicBoolean(false);

    /**
     * Snapshot of the elements last applied, keyed by element ID; every diff is taken against it.
     */
    private ElementChangeTracker changeTracker = new ElementChangeTracker();

    /**
     * boxManager must be assigned before initializeEventID(), which reads the box name through it.
     * Nothing here schedules work; a run starts when refresh() or another caller triggers it.
     */
    public ElementCatalogPopulator(BoxManager boxManager) {
        this.boxManager = boxManager;
        ElementCatalogPopulatorMonitor.startListener();
        initializeEventID();
        threadRunning.set(true);
    }

    /**
     * Return this populators BoxManager
     * 
     * @return the BoxManager
     */
    protected BoxManager getBoxManager() {
        return boxManager;
    }

    /**
     * Zero or negative turns off automatic rescheduling in runLater().
     */
    protected abstract int getSchedulingIntervalSecs();

    /**
     * Set the revalidate option
     * 
     * @param value if the option is true or false
     */
    public void setRevalidateOption(boolean value) {
        revalidateOption.set(value);
    }

    /**
     * Get the revalidate option
     * 
     * @return true or false
     */
    public boolean getRevalidateOption() {
        return revalidateOption.get();
    }

    private void cancelScheduledExecutions() {
        scheduler.cancel(this);
    }

    private void runLater() {
        int intervalInSeconds = getSchedulingIntervalSecs();
        if (intervalInSeconds <= 0) {
            // without a positive interval, don't reschedule automatically. A refresh must be requested explicitly
            return;
        }
        // For example, an interval of 3600 seconds becomes a delay of 3600000 ms.
        long delayInMillis = TimeUnit.MILLISECONDS.convert(intervalInSeconds, TimeUnit.SECONDS);
        scheduler.scheduleForExecution(this, delayInMillis);
    }

    private void runSooner() {
        long delayInMillis = 0;
        // getAndSet clears the failure flag, so the 30 second delay is applied once and the
        // following refresh runs at once.
        if (lastPopulationFailed.getAndSet(false)) {
            delayInMillis = MILLIS_BETWEEN_FAILED_ATTEMPTS;
        }
        scheduler.scheduleForExecution(this, delayInMillis);
    }

    protected final String getBoxName() {
        return getBoxManager().getBoxName();
    }

    /**
     * The flag is cleared before cancelling, so a run already in progress sees it after retrieval
     * or in its finally block and does not reschedule itself.
     */
    public void stopThread() {
        threadRunning.set(false);
        cancelScheduledExecutions();
    }

    public void refresh() {
        Log.trace(this, "refresh()", "(" + getBoxName() + ") " + "Element Catalog Populator Refresh has been issued.; " + "isWorking="
                + isPopulationInProgress);
        // During a run, only mark the request pending; work() reschedules at its end. Otherwise
        // schedule now, or in 30 seconds after a failure.
        if (isPopulationInProgress.get()) {
            isRequestPending.set(true);
        } else {
            runSooner();
        }
    }

    /**
     * Returns null when refreshCacheNow is false. The returned ID is computed but not stored; the
     * run's incrementEventID() produces the same number as long as no other increment happens
     * first, which lets callers wait for that run.
     */
    public ElementCatalogPopulationID reinitialize(boolean refreshCacheNow) {
        String METHOD = "reinitialize() [" + getBoxName() + "]";
        Log.trace(this, METHOD, "Element Catalog Populator Reinitialize has been issued; refreshCacheNow=" + refreshCacheNow + " revalidate="
                + getRevalidateOption() + ", isWorking=" + isPopulationInProgress);
        ElementCatalogPopulationID eventID = null;
        if (refreshCacheNow) {
            eventID = getNextEventID();
            refresh();
        }
        Log.info(this, METHOD, "eventID: " + eventID);
        return eventID;
    }

    private void initializeEventID() {
        synchronized (EVENT_ID_MUTEX) {
            // Event numbering for the box starts from 0.
            currentEventID = new ElementCatalogPopulationID(0, getBoxName());
        }
    }

    private ElementCatalogPopulationID getNextEventID() {
        synchronized (EVENT_ID_MUTEX) {
            // Java monitors are reentrant, so calling getCurrentEventID() while already holding
            // EVENT_ID_MUTEX does not deadlock.
            int eventNumber = ElementCatalogPopulationID.getNextEventNumber(getCurrentEventID().getId());
            ElementCatalogPopulationID id = new ElementCatalogPopulationID(eventNumber, getBoxName());
            return id;
        }
    }

    /**
     * increment the event id, and return the new id
     * 
     * @return the next ElementCatalogPopulationID
     */
    public ElementCatalogPopulationID incrementEventID() {
        // Computing and storing under one lock gives concurrent callers distinct, successive IDs.
        synchronized (EVENT_ID_MUTEX) {
            currentEventID = getNextEventID();
            return currentEventID;
        }
    }

    private ElementCatalogPopulationID getCurrentEventID() {
        synchronized (EVENT_ID_MUTEX) {
            return currentEventID;
        }
    }

    /**
     * Checks to see if the thread is running
     * 
     * @return true if running false otherwise
     */
    public boolean isRunning() {
        return threadRunning.get();
    }

    /**
     * do the work for the populator
     */
    @Override
    public void work() {
        String METHOD = "run() [" + getBoxName() + "]";
        Log.entry(this, METHOD, "EC populator work has been started with id " + getCurrentEventID());
        if (!isRunning()) {
            Log.exit(this, METHOD, "EC Populator is no longer running.");
            return;
        }

        // Make sure only one repetition of this task is run at a time!!!
        if (!isPopulationInProgress.compareAndSet(false, true)) {
            Log.exit(this, METHOD, "populator is currently running");
            // a request is pending...
            isRequestPending.set(true);
            return;
        }

        ElementCatalogPopulationID populationID = null;
        ElementChangeTracker.ElementChangeSet changeSet = null;
        try {
            // Seeding from the catalog means the first diff reports only differences from what the
            // database already holds. A CSMDBException here reaches the Throwable handler and
            // counts as a failure.
            if (!hasStarted.getAndSet(true)) {
                Log.debug(this, METHOD, "EC populator is being started for the first time.");
                loadElementsIntoChangeTrackerFromCatalog();
            }

            // there may be a queued request that we are waiting for already in
            // progress.
            isRequestPending.set(false);
            // Either wait throws PopulationException after 120 seconds, which
            // handlePopulationException() turns into a retry after 30 seconds.
            waitForHardwareLayerToStart();
            // The pair repository is awaited only when an HA manager exists and is active;
            // otherwise population goes on without that wait.
            if (haActive()) {
                waitForPairRepositoryToStart();
            }
            // The ID is assigned before retrieval; if anything fails after this point,
            // applyChanges() still receives it with a null change set.
            populationID = incrementEventID();
            List<Element> elementsOnDevice = retrieveElements();
            setRevalidateOption(false);

            // If stopped during retrieval, return without diffing. The finally block still runs,
            // but because isRunning() is false it neither applies changes nor reschedules.
            if (!isRunning()) {
                Log.exit(this, METHOD, "Requested to stop running while doing query. Exiting now.");
                isPopulationInProgress.set(false);
                return;
            }

            changeSet = changeTracker.createChangeSet(elementsOnDevice);

        } catch (PopulationException popEx) {
            handlePopulationException(popEx);

        } catch (Throwable t) { // We don't want to preclude future runs so catch everything
            handleUnexpectedThrowable(t);
        } finally {
            if (isRunning()) {
                // When the failure came before incrementEventID(), populationID is null and
                // applyChanges() sends nothing; when it came later, a bundle with a null change
                // set is queued under the new ID.
                applyChanges(populationID, changeSet);
                isPopulationInProgress.set(false);

                // handleUnexpectedThrowable() clears the pending flag. After any failed run, the
                // next run still comes after the failure delay.
                if (isRequestPending.getAndSet(false) || lastPopulationFailed.get()) {
                    // For example, a refresh during the run gives a delay of zero, while a failed
                    // run gives 30000 ms.
                    runSooner();
                } else {
                    runLater();
                }
            }
            // Cleared even when stopped, so the option never carries into a later run.
            setRevalidateOption(false);
        }
        Log.exit(this, METHOD, "EC populator finished work");
    }

    /**
     * Returns true only for a non-null, active manager; each false result logs a warning.
     */
    protected boolean haActive() {
        String METHOD = "haActive";
        HaManager ha = CSM.getHaManager();
        if (null != ha && ha.isActive()) {
            return true;
        }
        Log.warning(this, METHOD, "(" + getBoxName() + ") " + "Unable to run EC populations since updates are disabled due to HA");
        return false;
    }

    /**
     * Wait for pair repository to Start
     * 
     * @throws PopulationException if the pair repository did not start in time
     */
    protected void waitForPairRepositoryToStart() throws PopulationException {
        String METHOD = "waitForPairRepositoryToStart";
        Log.entry(this, METHOD, "Waiting for pair repository to start...");
        // 120 * 1000 is computed as an int and then widened to long.
        long timeoutMs = WAIT_TIME_STARTUP * 1000;
        long timestampStart = System.currentTimeMillis();

        while (System.currentTimeMillis() - timestampStart < timeoutMs) {
            if (Repository.pair.isInitilized()) {
                Log.exit(this, METHOD, "Done waiting for pair repository! Time: " + (System.currentTimeMillis() - timestampStart));
                return;
            }
            try {
                // An interrupt is logged and polling resumes until the deadline passes.
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Log.exception(this, METHOD + "sleep interupted", ex);
            }
        }
        throw new PopulationException("The pair repository did not complete in the alloted time of " + WAIT_TIME_STARTUP);
    }

    /**
     * Wait for device to go out of Startup
     * 
     * @throws PopulationException if population fails
     */
    protected void waitForHardwareLayerToStart() throws PopulationException {
        String METHOD = "waitForHardwareLayerToStart";
        String deviceName = getBoxName();

        Log.entry(this, METHOD, "Waiting for device " + deviceName);
        long timeoutMs = WAIT_TIME_STARTUP * 1000;
        long timestampStart = System.currentTimeMillis();

        while (System.currentTimeMillis() - timestampStart < timeoutMs) {
            // Succeeds as soon as the hardware layer reports that it has left startup; each check
            // is about a second apart.
            if (!getBoxManager().getHardwareLayer().isInStartup()) {
                Log.exit(this, METHOD, "Done waiting for device " + deviceName + ". Time: " + (System.currentTimeMillis() - timestampStart));
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Log.exception(this, METHOD + "sleep interupted", ex);
            }
        }
        throw new PopulationException("HardwareLayer did not complete in the alloted time of " + WAIT_TIME_STARTUP);
    }

    // TODO: should we have some performance guidance if too many elements?
    /**
     * load elements into change tracker from catalog
     * 
     * @throws CSMDBException
     */
    protected void loadElementsIntoChangeTrackerFromCatalog() throws CSMDBException {
        // Loads every catalog element whose super parent ID is this box's name.
        List<Element> elements = ECDBCmdHandler.findAllElementsForSuperParentIDForPopulators(getBoxName());
        changeTracker.addAll(elements);
    }

    protected void handlePopulationException(PopulationException popEx) {
        String METHOD = "handlePopulationException(PopulationException) [" + getBoxName() + "]";
        Log.exception(this, METHOD, popEx);
        // reschedule a refresh ASAP
        lastPopulationFailed.set(true);
    }

    protected void handleUnexpectedThrowable(Throwable t) {
        String METHOD = "handleUnexpectedThrowable(Throwable) [" + getBoxName() + "]";
        Log.exception(this, METHOD, t);
        // Clearing the pending flag keeps an unexpected failure from being retried with no delay;
        // the 30 second failure delay applies instead.
        isRequestPending.set(false);
        // reschedule a refresh ASAP
        lastPopulationFailed.set(true);
    }

    protected void applyChanges(ElementCatalogPopulationID populationID, ElementChangeTracker.ElementChangeSet changeSet) {
        String METHOD = "applyChanges(...) [" + getBoxName() + "]";
        // A null ID means the run failed before getting one, so there is nothing to tag a bundle
        // with.
        if (populationID == null) {
            return;
        }
        Log.info(this, METHOD, "Sending elements to EC with id " + populationID);
        ElementCatalogComUpdateBundle updateBundle = new ElementCatalogComUpdateBundle(changeSet, populationID);
        // The bundle is queued before the tracker is updated, so the next diff is taken against
        // what was just sent.
        getBoxManager().getElementCatalogCommunicator().addToQueue(updateBundle);

        if (changeSet != null) {
            changeTracker.applyChangeSet(changeSet);
            // A message is printed on the first non-null change set, and later only when added
            // minus removed is nonzero; for example, 3 added and 3 removed prints nothing.
            if (issuedInitialMessage.compareAndSet(false, true) ||
                changeSet.isTotalElementCountChanged()) {
                toConsole(METHOD, new VolumeUpdateSuccessResult(changeTracker.getVolumeCount(), getBoxName()));
            }
        }
    }

    /**
     * output message on console
     * 
     * @param method the method
     * @param result the cmdResult
     */
    protected void toConsole(String method, CmdResult result) {
        Log.message(this, method, result);
    }

    /**
     * retrieve the elements
     * 
     * @return the List of Elements
     * @throws PopulationException if the retrieval fails
     */
    protected abstract List<Element> retrieveElements() throws PopulationException;

    @Override
    public String toString() {
        return getClass().getName() + '@' + Integer.toHexString(hashCode()) + " [" + getBoxName() + "]";
    }

    /**
     * Two populators are equal when they have the same concrete class and box name; hashCode()
     * uses the same two values.
     */
    @Override
    public boolean equals(Object obj) {
        // self check
        if (null == obj)
            return false;
        // type check and cast
        if (!(obj instanceof ElementCatalogPopulator))
            return false;
        // own classes need to match
        if (!getClass().equals(obj.getClass()))
            return false;
        // box names need to match
        return getBoxName().equals(((ElementCatalogPopulator) obj).getBoxName());
    }

    @Override
    public int hashCode() {
        final int hashMultiplier = 31;
        int hash = 1;
        hash = hashMultiplier * hash + getClass().getName().hashCode();
        // Each step multiplies the running hash by 31 and adds the next component, first the class
        // name's hash and then the box name's hash.
        hash = hashMultiplier * hash + getBoxName().hashCode(); // Note, if this object's box name changes, the hash code changes too.
        return hash;
    }

    private static class VolumeUpdateSuccessResult extends CmdResult {

        private static final long serialVersionUID = 1L;

        public VolumeUpdateSuccessResult(int count, String boxName) {
            // The message arguments are the volume count followed by the box name.
            super("IWNH0006I", new String[] { Integer.toString(count), boxName });
        }
    }

    /**
     * Builds its scheduler on first use and guards every use with monitor; each populator has its
     * own helper, but all helpers use the thread service name CSMSEC.
     */
    static class SchedulerHelper {
        private SchedulerService scheduler = null;
        private final Object monitor = new Object();

        public void cancel(Work work) {
            if (null == work)
                return;
            synchronized (monitor) {
                initSchedulerService();
                scheduler.cancel(work);
            }
        }

        public void scheduleForExecution(Work work, long delayInMillis) {
            if (null == work)
                return;
            synchronized (monitor) {
                initSchedulerService();
                // A negative delay is clamped to zero, so for example -5 schedules at the current
                // time.
                long runAt = System.currentTimeMillis() + (delayInMillis < 0 ? 0 : delayInMillis);
                scheduler.schedule(work, new Date(runAt), true); // reschedule if we already have the work scheduled
            }
        }

        private void initSchedulerService() {
            synchronized (monitor) {
                if (null == scheduler) {
                    ThreadService threadService = ThreadService.getThreadService("CSMSEC", HWLog.log);
                    scheduler = SchedulerService.createScheduler("CSMSEC", threadService, HWLog.log);
                }
            }
        }
    }

    /**
     * update the elementCatalogCommunicator with the correct queue
     * 
     * @param addedElements the elements that were added
     * @param changedElements the elements that changed
     */
    public void updateElementCatalogCommunicator(List<Element> addedElements, List<Element> changedElements) {
        // A fresh tracker yields a change set with only added and changed elements and nothing
        // removed. The main tracker is left unchanged, and the event ID advances, so an ID
        // returned earlier by reinitialize() no longer matches the next run.
        ElementChangeTracker.ElementChangeSet changeSet = (new ElementChangeTracker()).createAddUpdateChangeSet(addedElements, changedElements);
        ElementCatalogPopulationID eventId = incrementEventID();
        ElementCatalogComUpdateBundle updateBundle = new ElementCatalogComUpdateBundle(changeSet, eventId);
        getBoxManager().getElementCatalogCommunicator().addToQueue(updateBundle);
    }

}
