package com.ibm.csm.server.hw;

import com.ibm.csm.common.hw.results.HWCmdResult;
import com.ibm.csm.server.log.HWLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/** Defines a pool of threads that can be called to execute a specified command.
 */
public final class CommandThreadPool
{
    // Public static fields .......................................................
    
    /** The number of worker threads in the worker pool when it is first created. */
    public static final int DEFAULT_WORKER_POOL_INITIAL_SIZE = 0x80;
    
    /** The default size increment of the worker pool.
     */
    public static final int DEFAULT_WORKER_POOL_SIZE_INCREASE = DEFAULT_WORKER_POOL_INITIAL_SIZE / 2;
    
    /** This is maximum number of worker threads that will be created to execute the command that is called.
     */
    public static final int DEFAULT_WORKER_POOL_MAX_SIZE = DEFAULT_WORKER_POOL_INITIAL_SIZE * 2;
    
    // Private instance fields ....................................................
    
    private List<CommandWorkerThread> workerThreads = null;
    
    /** The number of worker threads to create when the worker pool thread is first started. */
    private int WORKER_POOL_INITIAL_SIZE = DEFAULT_WORKER_POOL_INITIAL_SIZE;
    
    /** The size increment of the worker pool. */
    private int WORKER_POOL_SIZE_INCREASE = DEFAULT_WORKER_POOL_SIZE_INCREASE;
    
    private int WORKER_POOL_MAX_SIZE = DEFAULT_WORKER_POOL_MAX_SIZE;
    
    private String identifier = null;
    
    private Object invocationTarget = null;
    
    private String command = null;
    
    /** The class of the value that will be returned when the pool command is called. */
    private Class<?> returnType = null;
    
    private Method theMethod = null;
    
    private WorkerThreadCreator threadCreator = null;
    
    private int nextAvailableWorker = 0;
    
    private final List<WorkerRequestInformation> workerThreadQueue;
    
    private final Map<Integer, WorkerRequestInformation> workerThreadCompletion;
    
    private int workerRequestIdentifierPosition = -1;
    
    private final WorkerThreadQueueListener workerRequestListener;
    
    private final ConcurentRefreshCache workerThreadReadyCache;
    
    private final ConcurentRefreshCache workerRemovedFromQueueCache;
    
    private volatile boolean isThreadPoolRunning = true;
    
    private final Map<Integer, WorkerInformation> workerResultMap;
    
    private final WorkerUserIndexCreator userIndexCreator;
    
    private final WorkerInformation[] currentWorkerRequests;
    
    // Constructors ...............................................................
    
    /** This constructor defines a thread pool that calls the same command repeatedly on the same target object
     *  with different parameters each time the command is issued.
     *  Both the target object that the command method is being called on and the command parameters must certainly
     *  be thread safe or the pool will not work. Make sure if the command issued on the pool modifies global data
     *  managed by the invocationTarget object that it accquires a pulic lock on that data before modifying it.
     *  To avoid requiring all commands to be synchronized making them process sequentially, use a lock or object
     *  monitor that is different than the pool object itself. For example, if there are different commands performed
     *  by the pool that are absolutely unrelated to each other in their data used and purpose, they should have
     *  a different lock references. If they all use one global list, then make all the commands synchronize on
     *  the same lock object (e.g., globalList).
     *  @param initialSize This is the initial size of the pools workers at start up. If set to < 1, it defaults to
     *      the internal DEFAULT_WORKER_POOL_INITIAL_SIZE.
     *  @param sizeIncrement This is the size increment of the pool. If set to < 1, it
     *      defaults to the internal DEFAULT_WORKER_POOL_SIZE_INCREASE.
     *  @param maxSize The maximum size of the pool. If set to < 1,
     *      it defaults to the internal DEFAULT_WORKER_POOL_MAX_SIZE. */
    public CommandThreadPool(
        String identifier,
        int initialSize,
        int sizeIncrement,
        int maxSize,
        Object invocationTarget,
        String command,
        Class<?> returnType,
        Class<?>[] paramTypes
    ) throws CommandThreadPoolCreationException {
        this.identifier = identifier;
        if ((invocationTarget != null) && (command != null) && (paramTypes != null))  {
            // The capacity is clamped at 0 because ArrayList rejects a negative initial capacity.
            // The pool size itself defaults separately below.
            this.workerThreads = Collections.synchronizedList( new ArrayList<CommandWorkerThread>(
                Math.max(maxSize, 0)));
            
            // Is initial size valid
            if (initialSize > 0) {
                this.WORKER_POOL_INITIAL_SIZE = initialSize;
            }
            // Is size increment valid
            if (sizeIncrement > 0) {
                this.WORKER_POOL_SIZE_INCREASE = sizeIncrement;
            }
            // Is maximum size valid
            if (maxSize > 0) {
                this.WORKER_POOL_MAX_SIZE = maxSize;
            }
            this.WORKER_POOL_INITIAL_SIZE = Math.min(this.WORKER_POOL_INITIAL_SIZE, this.WORKER_POOL_MAX_SIZE);
            // Save fields
            this.invocationTarget = invocationTarget;
            this.command = command;
            this.returnType = returnType;
            
            workerThreadQueue = Collections.synchronizedList(new ArrayList<WorkerRequestInformation>());
            workerThreadCompletion = new Hashtable<Integer, WorkerRequestInformation>();
            // Queued request identifiers start at WORKER_POOL_MAX_SIZE so they never collide with
            // worker indices 0..max-1. getWorkResult_internal depends on this to tell the two
            // apart. With the default max of 256, the first queued request gets identifier 256.
            workerRequestIdentifierPosition = this.WORKER_POOL_MAX_SIZE;
            
            userIndexCreator = new WorkerUserIndexCreator();
            
            workerThreadReadyCache = new ConcurentRefreshCache();
            workerThreadReadyCache.turnCacheNotifyOn();
            workerRemovedFromQueueCache = new ConcurentRefreshCache();
            workerRemovedFromQueueCache.turnCacheNotifyOn();
            
            // Get the method to invoke
            try {
                // getMethod finds only public methods, including inherited ones, whose parameter
                // types exactly match paramTypes.
                this.theMethod = invocationTarget.getClass().getMethod(command, paramTypes);
            } catch (NoSuchMethodException ex) {
                final String errMessage = "(" + identifier + ") NoSuchMethodException: " +
                    invocationTarget.getClass().toString()
                    + "." + command + " [" + ex.getMessage() + "]";
                HWLog.log.trace(this, "CommandThreadPool()", errMessage);
                HWLog.log.exception(this, "CommandThreadPool()", ex);
                throw new CommandThreadPoolCreationException(errMessage);
            } catch (SecurityException ex) {
                final String errMessage = "(" + identifier + ") SecurityException: " +
                    invocationTarget.getClass().toString() + ", " + command
                    + " [" + ex.getMessage() + "]";
                HWLog.log.trace(this, "CommandThreadPool()", errMessage);
                HWLog.log.exception(this, "CommandThreadPool()", ex);
                throw new CommandThreadPoolCreationException(errMessage);
            }
            
            HWLog.log.trace(
                this, "CommandThreadPool()",
                "(" + identifier + ") Creating thread pool for the command " + command
                    + " with the following settings: "
                    + " initial=" + this.WORKER_POOL_INITIAL_SIZE
                    + ", increment=" + this.WORKER_POOL_SIZE_INCREASE
                    + ", max=" + this.WORKER_POOL_MAX_SIZE
            );
            
            threadCreator = new WorkerThreadCreator();
            threadCreator.start();
            
            workerRequestListener = new WorkerThreadQueueListener(this);
            workerRequestListener.start();
            
            nextAvailableWorker = 0;
            this.currentWorkerRequests = new WorkerInformation[this.WORKER_POOL_MAX_SIZE];
            workerResultMap = Collections.synchronizedMap(new Hashtable<Integer, WorkerInformation>());
        } else {
            HWLog.log.trace(this, "CommandThreadPool()", "(" + identifier
                + ") There was a Null paramater in the Constructor: "
                + String.valueOf(returnType) + " <- "
                + ((invocationTarget == null) ? null : invocationTarget.getClass().toString())
                + "." + command
            );
            // All final fields are assigned only in the branch above, so this branch must end by
            // throwing.
            throw new CommandThreadPoolCreationException("Null Parameter");
        }
    }
    
    // Methods ....................................................................
    
    /* Issue command on the next available worker thread. The work is not necessarily done in order,
     * it is dependent on whether worker threads are available, and have no particular order.	 */
    public synchronized int issueCommand(Object[] parameters) {
        final WorkerInformation workerInfo = issueCommand_internal(parameters);
        // A queued request has an identifier of at least WORKER_POOL_MAX_SIZE, and a directly
        // assigned one has a worker index. Null parameters or a worker refusing the work give null
        // and -1 is returned.
        if ((workerInfo != null)
            && (
                (workerInfo.workerRequestIdentifier >= 0)
                || (workerInfo.workerIndex >= 0)
            )
        ) {
            // User indices are separate from worker indices and request identifiers. The caller
            // passes this value to getWorkResult.
            final int userWorkerIndex = this.userIndexCreator.nextUserWorkerIndex();
            workerInfo.userWorkerIndex = userWorkerIndex;
            this.workerResultMap.put(new Integer(userWorkerIndex), workerInfo);
            return userWorkerIndex;
        } else {
            return -1;
        }
    }
    
    /**
     * Returns null when parameters are null or the chosen worker refuses the work. Otherwise it
     * returns the tracking entry for either a queued or a running request.
     */
    private synchronized WorkerInformation issueCommand_internal(Object[] parameters) {
        if (parameters == null) {
            return null;
        }
        
        // Find an available worker to do the work, otherwise queue the request
        final int workerIndex = getFreeWorker(true);
        // No free worker, or requests already waiting: the request is queued under a fresh
        // identifier and runs once the listener assigns it a worker.
        if (workerIndex < 0) {
            final WorkerRequestInformation request = new WorkerRequestInformation(
                getNewWorkerRequestIdentifier(), parameters);
            workerThreadQueue.add(request);
            return request.workerInfo;
        }
        
        // Valid worker index
        final WorkerInformation workerInfo = new WorkerInformation(-1, workerIndex);
        // The slot is filled before completeWork so that workCompleted, which may run on the
        // worker as soon as the work starts, finds a non-null entry. It is cleared again if the
        // worker refuses the work.
        synchronized (this.currentWorkerRequests) {
            this.currentWorkerRequests[workerIndex] = workerInfo;
        }
        final CommandWorkerThread worker = workerThreads.get(workerIndex);
        if ((worker != null) && worker.completeWork(parameters)) {
            return workerInfo;
        } else {
            synchronized (this.currentWorkerRequests)
            {
                this.currentWorkerRequests[workerIndex] = null;
            }
            return null;
        }
    }
    
    /**
     * A negative index is ignored. For any other index the slot must already hold the entry set
     * when the work was handed out.
     */
    protected void workCompleted(int workerIndex) {
        if (workerIndex < 0) {
            return;
        }
        synchronized (this.currentWorkerRequests)
        {
            // Every path that hands work to a worker fills this slot first, so a null entry means
            // the pool's bookkeeping is out of step.
            if (this.currentWorkerRequests[workerIndex] == null) {
                throw new RuntimeException(
                    "currentWorkerRequests[workerIndex] should never be null when this method is called"
                );
            }
            // A non-negative workerRequestIdentifier marks work that came through the queue, so
            // the result is fetched by identifier rather than by worker index.
            if (this.currentWorkerRequests[workerIndex].workerRequestIdentifier >= 0) {
                this.currentWorkerRequests[workerIndex].theResult
                    = getWorkResult_internal(this.currentWorkerRequests[workerIndex].workerRequestIdentifier);
            } else {
                this.currentWorkerRequests[workerIndex].theResult
                    = getWorkResult_internal(workerIndex);
            }
            // Wakes the getWorkResult caller only after theResult is set, because that caller
            // loops until completed is set.
            this.currentWorkerRequests[workerIndex].completed = true;
            this.currentWorkerRequests[workerIndex].commandCompletedCache.callNotifyAll();
        }
    }
    
    /* Retrieve the result of the work issued under the given user worker index.
     * This method blocks until the result is available.
     * Multiple threads can call this command simultaneously, all requesting different results.
     * Returns null if the index is unknown. */
    public HWCmdResult getWorkResult(final int workerIndex) {
        // The entry is removed before waiting, so each user index yields its result once; a second
        // call with the same index returns null. Removal also frees the index for reuse by
        // WorkerUserIndexCreator.
        final WorkerInformation workerInfo = this.workerResultMap.remove(new Integer(workerIndex));
        if (workerInfo == null) {
            return null;
        }
        // completed is re-checked every time callWait(30000) returns, so a notification that
        // arrived before the wait began cannot leave this caller waiting forever.
        while (!workerInfo.completed && this.isThreadPoolRunning) {
            workerInfo.commandCompletedCache.callWait(30000);
        }
        return workerInfo.theResult;
    }
    
    /**
     * Also notifies the queue listener that a worker has finished, so a queued request can be
     * dispatched.
     */
    private HWCmdResult getWorkResult_internal(int workerIndex) {
        HWCmdResult theResult = null;
        // Values below WORKER_POOL_MAX_SIZE are direct worker indices; anything else is a queued
        // request identifier. This split only holds while every worker index stays below
        // WORKER_POOL_MAX_SIZE, which is also the length of currentWorkerRequests.
        if (workerIndex < this.WORKER_POOL_MAX_SIZE) {
            theResult = workerThreads.get(workerIndex).getResult();
        } else {
            theResult = getQueuedWorkResult(workerIndex);
        }
        
        // Alert queue listener that a worked completed
        workerThreadReadyCache.callNotifyAll();
        
        // Return the result
        return theResult;
    }
    
    /* This is the heart of the class. It is called to get a result value of a command as specified by the request identifier
     * parameter which is actually an extended worker thread index. Clients never see this request identifier, it is used
     * internally to map a client worker thread result index to the actual worker thread index provided after a work request
     * is placed in the queue and it is removed from the queue for execution. */
    private HWCmdResult getQueuedWorkResult(int workerRequestIndentifier) {
        final Integer requestIdentKey = new Integer(workerRequestIndentifier);
        boolean checkInQueue = false;
        // Counts only the checks that found the request in neither the completion map nor the
        // queue. Each such check sleeps 100 ms, so the wait gives up after roughly 1024 × 100 ms ≈
        // 102 s. Once the request is seen in the queue, it is not checked again.
        int checkQueueCount = 0;
        // The loop also ends when stopThreads clears isThreadPoolRunning. In that case the request
        // may be absent from the completion map and null is returned.
        while (this.isThreadPoolRunning && !workerThreadCompletion.containsKey(requestIdentKey)) {
            // If we haven't checked yet, make sure it exits in the actual queue.
            if (!checkInQueue) {
                checkInQueue = true;
                // Give up after too many checks
                if (++checkQueueCount > 1024) {
                    HWLog.log.trace(
                        this, "getQueuedWorkResult(int)",
                        "(" + this.identifier + ") [" + command
                            + "] Error getting worker request identifier "
                            + workerRequestIndentifier
                    );
                    break;
                } else {
                    // The probe carries null parameters. WorkerRequestInformation equality uses
                    // only the request identifier, so contains() still matches the real queued
                    // entry.
                    final WorkerRequestInformation check = new WorkerRequestInformation(
                        workerRequestIndentifier, null);
                    if (!workerThreadQueueContains(check)) {
                        HWLog.log.debug(
                            this, "getQueuedWorkResult(int)",
                            "(" + this.identifier + ") getQueuedWorkResult: not in queue - id="
                                + workerRequestIndentifier + ", count=" + checkQueueCount
                        );
                        checkInQueue = false;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) { }
                        continue;
                    }
                }
            }
            // Wait for the work queue listener to notify me when my queue entry has completed
            if (this.isThreadPoolRunning) {
                this.workerRemovedFromQueueCache.callWait();
            }
        }
        final WorkerRequestInformation request = workerThreadCompletion
            .remove(requestIdentKey);
        // workerIndex stays -1 for a request that never reached a worker, and that case returns
        // null.
        if ((request != null) && (request.workerInfo.workerIndex >= 0)) {
            try {
                return workerThreads.get(request.workerInfo.workerIndex).getResult();
            } catch (Throwable ex) {
                HWLog.log.exception(this, "getQueuedWorkResult(int)", ex);
                return null;
            }
        }
        return null;
    }
    
    /*----------------------------------------------------------------
     * In order to avoid working items from waiting indefinitely,
     * the following command is used to obtain an available worker thread from the pool which
     * has not had requests placed on it.
     *----------------------------------------------------------------*/
    private int getFreeWorker(boolean addToQueueIfNoWorkers) {
        // While anything is queued, new requests also go to the queue, so they cannot overtake
        // earlier queued work. The queue listener passes false so it can still claim a worker for
        // the queue head.
        if (addToQueueIfNoWorkers && (getWorkerThreadQueueSize() > 0)) {
            return -1;
        }
        
        // workerThreads is a synchronizedList locked on itself. Holding that lock keeps size(),
        // get() and the cursor consistent while the creator thread is adding workers.
        synchronized (workerThreads) {
            // The number of workers at the start of our search
            final int arrLen = workerThreads.size();
            for (int i = 0; i < arrLen; i++) {
                // Circular buffer, start over if needed
                if (this.nextAvailableWorker >= arrLen) {
                    this.nextAvailableWorker = 0;
                }
                // Channel through to the get next free entry in the list
                CommandWorkerThread worker = null;
                try {
                    // A round-robin cursor that is post-incremented, so the free worker found is
                    // at nextAvailableWorker - 1. The next search starts just after it. Null
                    // entries, left by failed worker creation, are skipped.
                    worker = workerThreads.get(this.nextAvailableWorker++);
                } catch (IndexOutOfBoundsException ex) {
                    HWLog.log.trace(
                        this, "getFreeWorker(boolean)",
                        "(" + this.identifier + ") [" + command
                            + "] Error querying for the worker thread at the index "
                            + this.nextAvailableWorker
                    );
                    HWLog.log.exception(this, "getFreeWorker(boolean)", ex);
                    return -1;
                }
                // If there is a valid available free worker, return its index
                if ((worker != null) && !worker.isBusy()) {
                    // Return the worker
                    return this.nextAvailableWorker - 1;
                }
            }
            return -1;
        }
    }
    
    /* Get the current size of the worker thread queue. */
    private int getWorkerThreadQueueSize() {
        return this.workerThreadQueue.size();
    }
    
    /* Determine if the queue contains the specified worker parameters. */
    private boolean workerThreadQueueContains(Object check) {
        return this.workerThreadQueue.contains(check);
    }
    
    private int getNewWorkerRequestIdentifier() {
        final int newWorkerRequestIdentifier = this.workerRequestIdentifierPosition;
        // Wraps back to WORKER_POOL_MAX_SIZE instead of overflowing, so identifiers always stay at
        // or above the worker index range. The value Integer.MAX_VALUE - 1 is handed out once
        // before the wrap.
        if ((this.workerRequestIdentifierPosition + 1) >= Integer.MAX_VALUE) {
            this.workerRequestIdentifierPosition = this.WORKER_POOL_MAX_SIZE;
        } else {
            this.workerRequestIdentifierPosition += 1;
        }
        return newWorkerRequestIdentifier;
    }
    
    /**
     * Returns null instead of throwing, including for OutOfMemoryError, so the creator loop keeps
     * filling the list.
     */
    private CommandWorkerThread createNewWorker(int workerIndex) {
        try {
            final CommandWorkerThread newWorker = new CommandWorkerThread(
                this, workerIndex, identifier, this.invocationTarget, this.returnType, theMethod
            );
            newWorker.start();
            return newWorker;
        } catch (OutOfMemoryError ex) {
            HWLog.log.trace(this, "createNewWorker()",
                "(" + this.identifier + ") [" + command
                    + "] Error creating new worker thread due to memory constraints, "
                    + "there are currently " + this.countValidWorkers() + " worker threads created."
            );
            HWLog.log.exception(this, "CommandThreadPool()", ex);
        } catch (Throwable ex) {
            HWLog.log.trace(this, "createNewWorker()",
                "(" + this.identifier + ") [" + command
                    + "] Error creating new worker thread due to an unknown error, "
                    + "there are currently " + this.countValidWorkers() + " worker threads created."
            );
            HWLog.log.exception(this, "CommandThreadPool()", ex);
        }
        return null;
    }
    
    /**
     * Counts non-null entries, that is, workers that were actually created. Exceptions end the
     * count early instead of failing the log call.
     */
    private int countValidWorkers() {
        int validCount = 0;
        synchronized (workerThreads) {
            try {
                for (int i = 0; i < workerThreads.size(); i++) {
                    if (workerThreads.get(i) != null) {
                        validCount++;
                    }
                }
            } catch (Exception ex) { }
        }
        return validCount;
    }
    
    public synchronized void stopThreads() {
        // Cleared first so threads blocked in getQueuedWorkResult leave their loop once woken.
        this.isThreadPoolRunning = false;
        this.threadCreator.stopThread();
        this.workerRequestListener.stopThread();
        synchronized (workerThreads) {
            final int arrLen = workerThreads.size();
            for (int i = 0; i < arrLen; i++) {
                try {
                    // Always removes index 0, so the list shrinks as it is emptied. A null entry
                    // throws here and is ignored, and the remaining workers are still stopped.
                    workerThreads.remove(0).stopThread();
                } catch (Exception ex) { }
            }
        }
    }
    
    // Private classes ............................................................
    
    private class WorkerRequestInformation
    {
        public final WorkerInformation workerInfo;
        
        public Object[] commandParameters = null;
        
        WorkerRequestInformation(int workerRequestIdentifier, Object[] commandParameters)
        {
            this.commandParameters = commandParameters;
            this.workerInfo = new WorkerInformation(workerRequestIdentifier, -1);
        }
        
        /**
         * Equality and hash use only the request identifier, so queue lookups and removal work
         * with a probe holding no parameters.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof WorkerRequestInformation)) {
                return false;
            } else {
                final WorkerRequestInformation theObj = (WorkerRequestInformation) obj;
                return (this.workerInfo.workerRequestIdentifier
                    == theObj.workerInfo.workerRequestIdentifier);
            }
        }
        
        @Override
        public int hashCode()
        {
            return this.workerInfo.workerRequestIdentifier;
        }
    }
    
    private class WorkerInformation
    {
        public final int workerRequestIdentifier;
        
        /** The index into the thread array where its parallel worker is located. If this variable is -1, it means
         *  that no thread is currently assigned to execute this worker. */
        public int workerIndex = -1;
        
        public int userWorkerIndex = -1;
        
        public final ConcurentRefreshCache commandCompletedCache;
        
        public HWCmdResult theResult = null;
        
        public volatile boolean completed = false;
        
        WorkerInformation(int workerRequestIdentifier, int workerIndex)
        {
            this.workerRequestIdentifier = workerRequestIdentifier;
            this.workerIndex = workerIndex;
            
            this.commandCompletedCache = new ConcurentRefreshCache();
            this.commandCompletedCache.turnCacheNotifyOn();
        }
        
        /**
         * Equality and hash use only userWorkerIndex, which stays -1 until issueCommand assigns
         * it.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof WorkerInformation)) {
                return false;
            } else {
                final WorkerInformation theObj = (WorkerInformation) obj;
                return (this.userWorkerIndex == theObj.userWorkerIndex);
            }
        }
        
        @Override
        public int hashCode() {
            return this.userWorkerIndex;
        }
    }
    
    /**
     * Fills workerThreads in the background, so the constructor returns before all workers exist.
     * Until then, getFreeWorker only sees the workers created so far.
     */
    private class WorkerThreadCreator extends Thread
    {
        private volatile boolean workerThreadCreatorRunning = true;
        
        private int totalWorkerThreads = -1;
        
        private ConcurentRefreshCache workerThreadCreatorCache = null;
        
        protected WorkerThreadCreator()
        {
            this.setName("HardwareLayer-WTC");
            this.workerThreadCreatorCache = new ConcurentRefreshCache();
            this.workerThreadCreatorCache.turnCacheNotifyOn();
        }
        
        @Override
        public void run()
        {
            this.workerThreadCreatorRunning = true;
            this.totalWorkerThreads = WORKER_POOL_INITIAL_SIZE;
            while (this.workerThreadCreatorRunning) {
                synchronized (workerThreads) {
                    int arrSize;
                    // Only grows the list up to WORKER_POOL_INITIAL_SIZE. It then waits until
                    // stopThread notifies it.
                    while ((arrSize = workerThreads.size()) < this.totalWorkerThreads) {
                        // The new worker's index is its position in the list. A failed creation
                        // still appends null so that later positions keep matching their indices.
                        workerThreads.add(createNewWorker(arrSize));
                    }
                }
                HWLog.log.trace(this, "run()", "(" + identifier + ") [" +command
                    + "] Worker size=" + workerThreads.size() + "; valid worders="
                    + countValidWorkers());
                if (this.workerThreadCreatorRunning) {
                    // Parks the creator until stopThread notifies it.
                    this.workerThreadCreatorCache.callWait();
                }
            }
        }
        
        public void stopThread()
        {
            this.workerThreadCreatorRunning = false;
            this.workerThreadCreatorCache.callNotify();
        }
    }
    
    private class WorkerThreadQueueListener extends Thread
    {
        private volatile boolean workerThreadQueueListenerRunning = true;
        
        private CommandThreadPool threadPool = null;
        
        protected WorkerThreadQueueListener(CommandThreadPool threadPool)
        {
            this.setName("HardwareLayer-WTQL");
            this.threadPool = threadPool;
        }
        
        @Override
        public void run()
        {
            this.workerThreadQueueListenerRunning = true;
            while (this.workerThreadQueueListenerRunning)
            {
                // If there is a worker request
                if (getWorkerThreadQueueSize() > 0) {
                    // Ensure that no extra entries get placed in the queue except for these events
                    synchronized (this.threadPool) {
                        // Get the next free worker
                        int workerIndex = getFreeWorker(false);
                        // Held under the pool monitor, so issueCommand cannot queue or claim
                        // workers while the queue head is being dispatched.
                        if (workerIndex >= 0) {
                            // workerThreadQueue is a synchronizedList, whose lock is the list
                            // itself. Holding it makes get(0), remove(0) and add(0) one step with
                            // respect to size() and contains() callers.
                            synchronized (workerThreadQueue) {
                                // Get the next worker at the top of the queue
                                final WorkerRequestInformation request = workerThreadQueue
                                    .get(0);
                                // The request is put into workerThreadCompletion before
                                // completeWork. A waiter in getQueuedWorkResult, or workCompleted
                                // on a fast worker, can then already find it by identifier.
                                request.workerInfo.workerIndex = workerIndex;
                                // Put the request index into the completion map
                                workerThreadCompletion.put(
                                    new Integer(request.workerInfo.workerRequestIdentifier),
                                    request
                                );
                                // Remove the request for now
                                workerThreadQueue.remove(0);
                                // Put the worker on the working index
                                final CommandWorkerThread worker = workerThreads.get(workerIndex);
                                synchronized (currentWorkerRequests)
                                {
                                    currentWorkerRequests[workerIndex] = request.workerInfo;
                                }
                                // Set it to work....
                                if (!worker.completeWork(request.commandParameters)) {
                                    // When the worker refuses, the request is undone completely
                                    // and put back at the head of the queue, keeping its place
                                    // ahead of newer requests.
                                    workerThreadCompletion.remove(new Integer(request.workerInfo.workerRequestIdentifier));
                                    request.workerInfo.workerIndex = -1;
                                    workerThreadQueue.add(0, request);
                                    synchronized (currentWorkerRequests)
                                    {
                                        currentWorkerRequests[workerIndex] = null;
                                    }
                                } else {
                                    request.workerInfo.workerIndex = workerIndex;
                                    
                                    // Make sure that the thread, if any, that has added an entry to the item notification cache is notified.
                                    workerRemovedFromQueueCache.callNotifyAll();
                                }
                            }
                        }
                    }
                }
                // At most one queued request is dispatched per pass. The next pass only starts
                // after workerThreadReadyCache is notified, which getWorkResult_internal does on
                // every completion.
                if (this.workerThreadQueueListenerRunning) {
                    // Wait for a worked completion before checking first if there is a queue item again. This
                    // action takes place instead of returning to the loop since it might be a super long command
                    // that will not complete for any amount of time, therefore, the work queue remains full for
                    // long time periods, but the workers are still busy.
                    workerThreadReadyCache.callWait();
                }
            }
        }
        
        public void stopThread()
        {
            this.workerThreadQueueListenerRunning = false;
            // Make sure that the thread, if any, that has added an entry to the item notification cache is notified.
            workerRemovedFromQueueCache.callNotify();
            // Wake the listener if it is waiting for a worker completion.
            workerThreadReadyCache.callNotifyAll();
        }
    }

    /**
     * Hands out user indices starting at 1, so -1 can signal failure. Indices whose results are
     * still uncollected in workerResultMap are skipped.
     */
    private class WorkerUserIndexCreator
    {
        private int nextUserWorkerIndex = 0;

        WorkerUserIndexCreator()
        {}

        private int incNextUserWorkerIndex()
        {
            // Wraps to 1 before reaching Integer.MAX_VALUE, so the pre-increment never overflows.
            if (++this.nextUserWorkerIndex >= Integer.MAX_VALUE) {
                this.nextUserWorkerIndex = 1;
            }
            return this.nextUserWorkerIndex;
        }

        public synchronized int nextUserWorkerIndex()
        {
            this.incNextUserWorkerIndex();
            synchronized (workerResultMap)
            {
                // Holding the map's own lock keeps the check from interleaving with other
                // synchronized map operations. Because issueCommand is synchronized, the index
                // cannot be taken between this check and the put in issueCommand.
                while (workerResultMap.containsKey(new Integer(this.nextUserWorkerIndex))) {
                    this.incNextUserWorkerIndex();
                }
            }
            return this.nextUserWorkerIndex;
        }
    }
}
