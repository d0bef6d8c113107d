package com.ibm.csm.server.util;

import com.ibm.csm.server.log.RMLog;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * <p>
 * This class should be used to control access to a resource such that only one thread is
 * executing statements that could alter that resource that are within the lines of code
 * within the obtainWriterLock() and releaseWriterLock() calls.  Meanwhile, many threads may
 * be executing statements that leverage the resource for read operations that are formally
 * supposed to be not affected by the write operations.  There are different and numerous ways
 * to use this construct to achieve various levels of isolation.
 * </p>
 * 
 * <p>
 * Sample use-cases:
 * <ul>
 *     <li>None of the read locks are in use.  Some thread obtains a write lock and blocks for any one else.</li>
 *     <li>Thread A obtains a writer lock and tries to obtain a reader lock </li>
 *     <li>Thread A obtains a reader and tries to obtain a writer lock.  Not recommended because Thread A waits for itself.</li>
 * </ul>
 * </p>
 * 
 * <p>
 * NOTE that this construct does nothing to serve as a mutex for collections and maps and arrays.
 * Only this one pass-through.  For example, you cannot have writer lock, and many readers iterate over a list of
 * stuff for read operations along with a few writers that adds and removes objects for that list to be used
 * by the readers.
 * </p>
 */
public class SingleWriterMultipleReaderLock
{
    private String lockName;
    private ReentrantReadWriteLock rwLock;

    public SingleWriterMultipleReaderLock(String lockName)
    {
        this.lockName = lockName;
        // Uses the default non-fair ordering of ReentrantReadWriteLock.
        this.rwLock = new ReentrantReadWriteLock();
    }

    public boolean isWriteLockedByCurrentThread()
    {
        // True only for the write lock. Held read locks do not count.
        return this.rwLock.isWriteLockedByCurrentThread();
    }

    public void obtainReaderLock()
    {
        final String METHOD_NAME = "obtainReaderLock";
        RMLog.log.debug(this, METHOD_NAME, "Obtaining lock " + lockName);
        // Reentrant. A thread holding only a read lock blocks forever in obtainWriterLock, because
        // a read lock cannot be upgraded. A writer may take a read lock.
        this.rwLock.readLock().lock();
        RMLog.log.debug(this, METHOD_NAME, "Got lock " + lockName);
    }

    public void releaseReaderLock()
    {
        final String METHOD_NAME = "releaseReaderLock";
        RMLog.log.debug(this, METHOD_NAME, "Releasing lock " + lockName);
        // Each obtain must be paired with one release by the same thread, typically in a finally
        // block. A release without a hold throws IllegalMonitorStateException.
        this.rwLock.readLock().unlock();
    }

    public void obtainWriterLock()
    {
        final String METHOD_NAME = "obtainWriterLock";
        RMLog.log.debug(this, METHOD_NAME, "Obtaining lock " + lockName);
        this.rwLock.writeLock().lock();
        RMLog.log.debug(this, METHOD_NAME, "Got lock " + lockName);
    }

    public void releaseWriterLock()
    {
        final String METHOD_NAME = "releaseWriterLock";
        RMLog.log.debug(this, METHOD_NAME, "Releasing lock " + lockName);
        this.rwLock.writeLock().unlock();
    }
}
