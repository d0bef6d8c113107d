package com.ibm.csm.server.session.driver.gm;

import com.ibm.csm.server.log.Log;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Serializes the sessions that share one master CG. Lock and unlock must be called on the same
 * thread, and calls may nest.
 */
public class GMSharedMasterLock {

	/**
	 * Fair mode: when the lock is released, the thread that has waited longest gets it next, so no
	 * session starves.
	 */
	private ReentrantLock sharedMasterLock = new ReentrantLock(true);

	/**
	 * This is the CG Name of the master. Calling Locks on the GMSharedMasterLock are per CG NOT per master!
	 */
	private final String cgName;

	/**
	 * For logging purposes also track what the current Session Name is that holds
	 * the lock, this can be null if no Session Name is set.
	 */
	private String currentSession = null;

	public GMSharedMasterLock (String cgName) {
		final String METHOD = "<init>";
		Log.entry (this, METHOD, "Creating GMSharedMasterLock for Master " + cgName);
		this.cgName = cgName;
		Log.exit (this, METHOD);
	}

	/**
	 * Attempt to lock this Master for this Session
	 *
	 * @param sessionName the session requesting the lock
	 */
	public void lockSharedMaster (String sessionName) {
		final String METHOD = "lockSharedMaster";
		String traceMessage;

		// Trace if the lock is currently on, this is before waiting for the lock!
		if (sharedMasterLock.getHoldCount() == 0) {
			traceMessage = sessionName + " waiting for lock on " + status ();
		} else {
			traceMessage = "current thread already has a lock on the session hold count should increase " + status ();
		}
		Log.entry (this, METHOD, traceMessage);

		sharedMasterLock.lock();
		// Every lock call overwrites this, including a re-entry, so the name is the last session
		// to lock.
		currentSession = sessionName;

		Log.exit(this, METHOD, "==== " + sessionName + " ==== got lock for cg " + cgName + " status: " + status());
	}

    /**
     * Unlock this MasterCG
     */
    public void unlockSharedMaster() {
    	final String METHOD = "unlockSharedMaster";

		// A count above 1 means this unlock only lowers the nesting and the lock stays held.
		if (sharedMasterLock.getHoldCount() > 1) {
			Log.entry (this, METHOD, "current thread still needs the lock...lock should not be released " + status());
		} else {
			Log.entry (this, METHOD, "==== " + currentSession + " ==== unlocking cg " + cgName + " status: " + status(), currentSession);
		}

		// safe unlock, exceptions are logged rather than thrown
		try {
            // ReentrantLock throws IllegalMonitorStateException if the calling thread does not
            // hold the lock. Here it is logged and not rethrown.
            sharedMasterLock.unlock();
        } catch (final Exception e) {
        	Log.exception (this, METHOD, e);
        }

		Log.exit(this, METHOD, status());
    }

    /**
     * Checks if the GMSharedMasterLock is locked from ANY thread.
     *
     * @return true if any thread holds the lock
     */
    public boolean isLocked() {
    	final String METHOD = "isLocked";
		Log.entry (this, METHOD, status());
    	final boolean result = sharedMasterLock.isLocked();
		Log.exit (this, METHOD, "is " + status() + " locked? " + result);
		return result;
    }

    /**
     * Same result as isLocked, without log output.
     */
    public boolean isLockedNoTrace() {
    	final boolean result = sharedMasterLock.isLocked();
    	return result;
    }

    public String status() {
    	final StringBuilder sb = new StringBuilder();
    	// The queue length and locked state are read separately, so the text is an approximate
    	// snapshot.
    	final int numThreadsWaiting = sharedMasterLock.getQueueLength();
    	if (sharedMasterLock.isLocked()) {
    		return (sb.append("SharedMasterLock: ").append(cgName).append(" is ").append(sharedMasterLock).append(" and is locked by ").append(currentSession).append("; waiting threads = ").append(numThreadsWaiting)).toString();
    	} else {
    		return (sb.append("SharedMasterLock: ").append(cgName).append(" is ").append(sharedMasterLock).append("; waiting threads = ").append(numThreadsWaiting)).toString();
    	}
    }

    /**
     * Get the current number of threads waiting on the lock.
     *
     * @return number of waiting threads
     */
    public int queueLength() {
        // An estimate, since threads can join or leave the queue while it is counted.
        return sharedMasterLock.getQueueLength();
    }

    /**
     * Get the hold count for the current thread.
     *
     * @return number of times held by current thread.
     */
    public int holdCountOfCurrentThread() {
        return sharedMasterLock.getHoldCount();
    }
}
