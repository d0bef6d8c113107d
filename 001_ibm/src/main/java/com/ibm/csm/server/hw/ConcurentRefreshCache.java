package com.ibm.csm.server.hw;

/**
 * The class ConcurentRefreshCache provides a generic mechanism to
 * ensure a thread can always get the latest data in a multithreaded
 * caching environment.  If a working thread is notified while waiting
 * for completed work, the thread needs to process the work (identified as
 * an asynchronous change) that caused the thread to be notified and then
 * go back into the wait state. 
 */


public final class ConcurentRefreshCache
{
    private boolean cacheNotify = false;
    /**
     * false records a notify that arrived while cacheNotify was on. The next callWait consumes it
     * instead of blocking.
     */
    private boolean performWait = true;

    /**
     * Constructor
     */
    public ConcurentRefreshCache()
    {
        this.cacheNotify = false;
        this.performWait = true;
    }

    /**
     * Turn cache notify "on".  In otherwords, when the working thread
     * is resumed, this class wait will realize that it has been notified
     * and will not go back into a wait state until "turned off".
     */
    public synchronized void turnCacheNotifyOn()
    {
        cacheNotify = true;
    }

    /**
     * Turn cache notify "off". This method must be called before the
     * disposal of the ConcurentRefreshCache object.
     */
    public synchronized void turnCacheNotifyOff()
    {
        cacheNotify = false;
    }

    /**
     * This method calls the notify() method for the thread.  The cacheNotify
     * flag is evaluated to determine the next wait state.
     */
    public synchronized void callNotify()
    {
        // With cacheNotify off, only threads already waiting are woken, and a notify sent before
        // the wait is lost.
        if (cacheNotify)
        {
            performWait = false;
        }
        notify();
    }

    /**
     * This method calls the notifyAll() method for the thread.  The cacheNotify
     * flag is evaluated to determine the next wait state.
     */
    public synchronized void callNotifyAll()
    {
        if (cacheNotify)
        {
            performWait = false;
        }
        notifyAll();
    }

    /**
     * The method forces the calling thread into the wait state if
     * a prior notify request hasn't occured.  After the call to callWait,
     * the performWait flag is set so that the calling thread will need
     * to set the flag to perform a wait when it returns from the wait
     * state.
     */
    public synchronized void callWait()
    {
        // Returns without waiting when a notify is pending. Callers must recheck their own
        // condition, since an interrupt or a spurious wakeup also ends the wait.
        if (performWait)
        {
            try
            {
                wait();

            }
            catch(InterruptedException ex)
            {
                // An interrupt simply ends the wait.
            }
        }
        // Consumes the pending notify, so the following call waits again.
        performWait = true;
    }

    /**
     * The method forces the calling thread into the wait state if
     * a prior notify request hasn't occured.  After the call to callWait,
     * the performWait flag is set so that the calling thread will need
     * to set the flag to perform a wait when it returns from the wait
     * state.
     *
     * @param sleep The maximum time to wait in milliseconds.
     */
    public synchronized void callWait(int sleep)
    {
        if (performWait)
        {
            try
            {
                // As with Object.wait, 0 waits without limit and a negative value throws
                // IllegalArgumentException.
                wait(sleep);
            }
            catch(InterruptedException ex)
            {
                // An interrupt simply ends the wait.
            }
        }
        performWait = true;
    }

    /**
     * Discards any pending notify, so the next callWait blocks.
     */
    public synchronized void clearCache()
    {
        performWait = true;
    }

    public boolean hasCachedRefresh()
    {
        return !performWait;
    }
}
