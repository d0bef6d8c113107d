package com.ibm.ess.api.tools;

/**
 * The ConcurrentRefreshCache is a guarded block with a cache. The reader
 * comes into the block checks for cached data. If there is no valid cached
 * data then the reader waits. When the writer comes into the block if there
 * are waiting readers then the writer does not do any termination work,
 * instead a flag is set and the writer calls notify on the lock. When the
 * waiting reader wakes up, if the flag was set then the reader would just
 * return without performing the termination work. If the flag was not set
 * then the reader proceeds with the termination work. This ensures
 * that only one "writer thread" will refresh any "reader threads" that are
 * waiting for updated data.
 */

public final class ConcurrentRefreshCache{
	/**
	 * When true, a notify also leaves a cached refresh behind (performWait=false), so a reader
	 * that reaches callWait later returns at once. When false, a notify only wakes a reader that
	 * is already waiting.
	 */
	private boolean cacheNotify=false;
	/**
	 * True means no refresh is cached and callWait blocks. False means a refresh is cached and the
	 * next callWait consumes it without blocking.
	 */
	private boolean performWait=true;
	
	
	public ConcurrentRefreshCache(){
		cacheNotify = false;
		performWait=true;
	}
	
	public ConcurrentRefreshCache(boolean notifyCall){
		cacheNotify=notifyCall;
		performWait=true;
	}
	
	/**
	 * Turns on this cache. When notify is called,
	 * this cache will attempt to prevent the
	 * first wait from being called.
	 */
	public synchronized void turnCacheNotifyOn()
	{
		cacheNotify=true;
	}
	
	/**
	 * Turns off this cache.
	 */
	public synchronized void turnCacheNotifyOff()
	{
		cacheNotify=false;
	}

	/**
	 * Writer thread call this method to notify
	 * waiting reader threads. The cache will 
	 * inform the readers that the cached data 
	 * is still fresh.
	 */
	public synchronized void callNotify()
	{
		// The flag is set even when no reader is waiting. That is how a refresh made before the
		// reader arrives is kept.
		if (cacheNotify){
		    performWait=false;
		}
		notify();
	}
	
	/**
	 * A writer thread would call this method to notify
	 * ALL waiting reader threads.
	 */
	public synchronized void callNotifyAll()
	{
	    if (cacheNotify){
		    performWait=false;
		}
		notifyAll();
	}
	
	/**
	 * A reader thread would call this method wait
	 * for data to be successfully refreshed.
	 */
    public synchronized void callWait()
    {
       if (performWait) { 
			// There is no loop, so a spurious wakeup or an interrupt also returns. The interrupt
			// is swallowed.
			try{wait();}catch(InterruptedException e) {;}
	   }
	   // Each callWait clears the cached refresh, so one refresh is consumed by at most one call
	   // that skips the wait.
	   performWait=true;
    }
	
    /**
	 * A reader thread would call this method wait
	 * for data to be successfully refreshed.
	 * 
	 * @return true if a cached refresh was picked up.
	 */
    public synchronized boolean callWait(int timeToWait)
    {
       if (performWait) {
			try {wait(timeToWait);}catch (InterruptedException e) {;}
	   }
	   // The result is read before the finally block resets the flag. A timeout with nothing
	   // cached returns false. A refresh cached by callNotify with cacheNotify on returns true.
	   try {
		  return !performWait;
	   } finally {
	   		performWait = true;
	   }
    }
    
    /**
     * This method will clear any cached data so that wait()
     * will actually wait on the lock. This method may be called
     * to clear the cache if an error occurred during data update.
     */
    public synchronized void clearCache()
    {
    	performWait=true;
    }
    
    /**
     * This method will allow a caller (probably a reader thread)
     * to determine if the cache has any fresh copy of data. A reader
     * thread would still need to call wait to pick up the fresh copy.
     * 
     * @return boolean if the cache has some fresh copy of data.
     */
    public boolean hasCachedRefresh(){
    	// This is a snapshot only. Another reader's callWait can consume the refresh before this
    	// caller's callWait runs.
    	return !performWait; // if performWait == true, there is no cached flag
    }
}
