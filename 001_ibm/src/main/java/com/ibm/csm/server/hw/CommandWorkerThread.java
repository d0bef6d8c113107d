package com.ibm.csm.server.hw;

import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.HWCmdResult;
import com.ibm.csm.server.log.HWLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The class defines a command worker thread for the command thread pool.
 * The type of command work performed by the thread is supplied when the
 * worker thread is constructed.
 */

final class CommandWorkerThread extends Thread
{
    private final CommandThreadPool   threadPool;
    private final int                 workerIndex;
  
    private String                    identifier          = null;
    private Object                    invocationTarget    = null;
    private Class                     returnType          = null;
    private Method                    theMethod           = null;
    
    private volatile boolean          workerThreadRunning = true;

    private final ConcurentRefreshCache
                      workerWorkCache;
    private final ConcurentRefreshCache 
                      workerCompletedCache;
    
    private HWCmdResult               cmdResult           = null;
    private Object[]                  parameters          = null;
    
    /**
     * Guarded by this object's monitor. completeWork sets it, and workerIsReady clears it once
     * getResult has taken the result.
     */
    private boolean                   isBusy              = false;
    
    /**
     * Constructor.  
     * 
     * @param  threadPool [IN] Defines the CommandThreadPool used to create the worker thread.
     * @param  workerIndex [IN] Defines the unique worker thread index for the set of worker threads 
     * in the command thread pool.
     * @param  identifier [IN] Defines the CommandWorkerThread identifier
     * @param  invocationTarget [IN] Defines the parent class object containing the method to create the worker thread.
     * @param  returnType [IN] Defines the class used to return the command result.
     * @param  theMethod [IN] Defines the method associated with the worker thread.
     */
    public CommandWorkerThread(CommandThreadPool threadPool, int workerIndex, String identifier, 
            Object invocationTarget, Class returnType, Method theMethod)
    {
        this.setName("HardwareLayer-CWT");
        this.threadPool       = threadPool;
        this.workerIndex      = workerIndex;
        this.identifier       = identifier;
        this.invocationTarget = invocationTarget;
        this.returnType       = returnType;
        this.theMethod        = theMethod;
        
        // create workerWorkCache
        workerWorkCache = new ConcurentRefreshCache();
        // Notify is remembered, so a completeWork that runs before the worker reaches callWait is
        // not lost, and the next callWait returns at once. The completed cache keeps an early
        // completion signal the same way.
        workerWorkCache.turnCacheNotifyOn();
        
        // create workerCompletedCache
        workerCompletedCache = new ConcurentRefreshCache();
        workerCompletedCache.turnCacheNotifyOn();
    }

    /**
     * Run the worker thread for the command thread pool.
     * Call the method to execute the command.  After the work is
     * complete, notify the command thread pool that the worker 
     * thread is available.
     */
    @Override
    public void run()
    {
       
        workerThreadRunning = true;
        
        while (workerThreadRunning)
        {
            
            // Null parameters mean no work is pending, and the loop then only waits. parameters
            // stays set until workerIsReady clears it.
            if (parameters != null)
            {
                
                try
                {
                   
                    // With no return type, the method's return value is ignored and a
                    // CommandResult is set below.
                    if (returnType == null)
                    {
                        
                        theMethod.invoke(invocationTarget, parameters);
                    
                    }
                    
                    else
                    {
                        
                      
                        // The invoked method must return an HWCmdResult or null. A null result is
                        // replaced by an IWNH1215E result below.
                        cmdResult = (HWCmdResult) theMethod.invoke(invocationTarget, parameters);
                    
                    }
                
                } catch (IllegalAccessException ex)
                {
                
                    HWLog.log.trace(this, "run()", "("+identifier+") IllegalAccessException: "+theMethod.getName()+" ["+ex.getMessage()+"]");
                    HWLog.log.exception(this, "run()", ex);
                    // Each caught failure yields an IWNH1215E result of the return type. Without a
                    // return type, no result is created here, and the IWNH1000I result below is
                    // used.
                    if (returnType!=null)
                    {
                    cmdResult = createResult("IWNH1215E", new String[] {});
                    }
                
                }
                
                 
                 catch (IllegalArgumentException ex)
                 {
                 
                     HWLog.log.trace(this, "run()", "("+identifier+") IllegalArgumentException: "+theMethod.getName()+" ["+ex.getMessage()+"]");
                     HWLog.log.exception(this, "run()", ex);
                     if (returnType!=null)
                     {
                    cmdResult = createResult("IWNH1215E", new String[] {});
                     }
                 
                 } catch (InvocationTargetException ex)
                 {
                 
                     HWLog.log.trace(this, "run()", "("+identifier+") InvocationTargetException: "+theMethod.getName()+" ["+ex.getMessage()+"]");
                     HWLog.log.exception(this, "run()", ex);
                     if (returnType!=null)
                     {
                     cmdResult = createResult("IWNH1215E", new String[] {});
                     }
                 } 
                 
                 catch (NullPointerException ex)
                 {
                 
                     HWLog.log.trace(this, "run()", "("+identifier+") NullPointerException: "+theMethod.getName()+" ["+ex.getMessage()+"]");
                     HWLog.log.exception(this, "run()", ex);
                     if (returnType!=null)
                     {
                     cmdResult = createResult("IWNH1215E", new String[] {});
                     }
                 } 
                 
                 catch (ExceptionInInitializerError ex)
                 {
                 
                     HWLog.log.trace(this, "run()", "("+identifier+") ExceptionInInitializerError: "+theMethod.getName()+" ["+ex.getMessage()+"]");
                     ex.printStackTrace();
                     if (returnType!=null)
                     {
                     cmdResult = createResult("IWNH1215E", new String[] {});
                     }
                 } 
                 
                 
                if (returnType==null)
                {
                    cmdResult = new CommandResult("IWNH1000I", new String[] {});
                } 
                
                
                else if (cmdResult==null)
                {
                    HWLog.log.trace(this, "run()", "("+identifier+") Null command result from method "+theMethod.getName());
                    // This method call will create a HWCmdResult using the "IWNH1215E" message key attached to
					// the return type class associated with the invokation of the method. 
                    cmdResult = createResult("IWNH1215E", new String[] {});
                }
                
                // cmdResult is assigned before this notify because getResult waits until it is
                // non-null. The cache's synchronized methods make the value visible to that
                // thread.
                workerCompletedCache.callNotifyAll();

                // The pool is told only after the result is available to the waiting caller.
                threadPool.workCompleted(workerIndex);
                
            }
            
            // Skipping the wait once stopThread has cleared the flag lets the loop end.
            if (workerThreadRunning)
            {
                workerWorkCache.callWait();
            } 
        }
    }

    /**
     * Get the worker thread's busy state.
     * 
     * @return boolean true if worker is busy, false otherwise
     */
    public synchronized boolean isBusy()
    {
        return isBusy;
    }
    
    /**
     * Complete work using the designated worker thread.
     * 
     * @param  parameters [IN] Defines the input parameters for the method call
     * 
     * @return boolean true if was able to complete work, false otherwise
     */
    public synchronized boolean completeWork(Object[] parameters)
    {
        if (isBusy())
        {
            return false;
        } 
        
        isBusy = true;
        // Clearing the previous result first keeps getResult from returning the last command's
        // result for this new work.
        cmdResult = null;
        // parameters is set before the notify, so the woken worker finds the new work.
        this.parameters = parameters;
        workerWorkCache.callNotifyAll();
        return true;
    }

    /**
     * Wait for the result for the completed work.
     * 
     * @return HWCmdResult null if no work is in progress or a valid HWCmdResult
     */
    public HWCmdResult getResult()
    {
        // This method is not synchronized, so the caller does not hold this worker's monitor while
        // blocked. completeWork and isBusy stay callable during the wait.
        if (!isBusy())
        {
            return null;
        }
        
        // This loops because a wake can come from stopThread or an interrupt before a result
        // exists.
        while (cmdResult == null)
        {
            workerCompletedCache.callWait();
        }
        
        // The result is copied into a local before workerIsReady. After that the worker may accept
        // new work, and completeWork resets cmdResult to null.
        HWCmdResult theResult = cmdResult;
        workerIsReady();
        return theResult;
    }
    
    private synchronized void workerIsReady()
    {
        // Clearing parameters together with isBusy under one lock means the run loop finds no work
        // until the next completeWork.
        isBusy = false;
        parameters = null;
    }
    
    /**
     * Stop the worker thread.
     */
    public void stopThread()
    {
        workerThreadRunning = false;
        // Both caches are signalled, so the worker leaves its wait and a blocked getResult wakes.
        workerWorkCache.callNotifyAll();
        workerCompletedCache.callNotifyAll();
    }
    
    /**
     * Create a result of the return type carrying the given message.
     * 
     * @param msgKey  the message key of the result
     * @param inserts the message inserts of the result
     * @return the new result, or null if the return type cannot be instantiated
     */
    private HWCmdResult createResult(String msgKey, String[] inserts)
    {
        HWCmdResult theResult = null;
        
        // Create an HWCmdResult object
        try
        {
            // returnType needs an accessible no-argument constructor. Otherwise the exception is
            // logged and null is returned.
            theResult = (HWCmdResult) returnType.newInstance();
        }
        catch (InstantiationException ex)
        {
            HWLog.log.exception(this, "createResult(String,String[])", ex);
            return null;
        }
        catch (IllegalAccessException ex)
        {
            HWLog.log.exception(this, "createResult(String,String[])", ex);
            return null;
        }
        
        theResult.setMsgKey(msgKey);
        theResult.setInserts(inserts);
        return theResult;
    }
}
