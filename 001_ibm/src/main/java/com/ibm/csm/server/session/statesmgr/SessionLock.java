/*
 * Wraps a fair ReentrantLock per session and records the name of the thread that last acquired it,
 * which status reports along with the lock state and queue length for tracing. Every successful
 * acquire, whether by lockSession or either tryLock, needs one unlockSession from the same thread.
 * Other threads proceed only once the reentrant hold count is back to zero.
 */
package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.server.log.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serializes the commands and state changes of one session. Lock and unlock must be called on
 * the same thread, and calls may nest.
 */
public class SessionLock {

	/** Fair mode: the thread that has waited longest gets the lock next. */
	private final ReentrantLock lock = new ReentrantLock(true);

	private final String sessionName;

	/** The thread that last took the lock, for the trace only. */
	private String owner = null;

	public SessionLock(String sessionName) {
		this.sessionName = sessionName;
	}

	/**
	 * Waits for the lock of this session.
	 */
	public void lockSession() {
		final String METHOD = "lockSession";
		Log.entry(this, METHOD, "waiting for lock on " + status());
		lock.lock();
		// owner is never cleared on unlock, so it may name a thread that has since released the
		// lock; status prints it only while the lock is held.
		owner = Thread.currentThread().getName();
		Log.exit(this, METHOD, "got lock: " + status());
	}

	/**
	 * Releases one hold of the lock; a failure (the thread does not hold it) is logged.
	 */
	public void unlockSession() {
		final String METHOD = "unlockSession";
		Log.entry(this, METHOD, status());
		try {
			// ReentrantLock throws IllegalMonitorStateException when the caller does not hold the
			// lock; it is caught and logged here instead of reaching the caller.
			lock.unlock();
		} catch (final Exception e) {
			Log.exception(this, METHOD, e);
		}
		Log.exit(this, METHOD, status());
	}

	/**
	 * Takes the lock only if no other thread holds it.
	 */
	public boolean tryLock() {
		// The untimed tryLock ignores fairness: it takes a free lock at once even if other threads
		// are queued.
		boolean got = lock.tryLock();
		if (got)
			owner = Thread.currentThread().getName();
		Log.trace(this, "tryLock", "got lock: " + got + " " + status());
		return got;
	}

	/**
	 * Waits at most the given time for the lock.
	 */
	public boolean tryLock(long timeout, TimeUnit unit) throws InterruptedException {
		// The timed variant honors fairness, and it throws InterruptedException if the thread is
		// interrupted while waiting.
		boolean got = lock.tryLock(timeout, unit);
		if (got)
			owner = Thread.currentThread().getName();
		Log.trace(this, "tryLock", "got lock: " + got + " " + status());
		return got;
	}

	/**
	 * Blocks until no other thread holds the lock, without keeping it.
	 */
	public void waitUntilUnlocked() {
		// Because the lock is fair, this also waits behind threads already queued. On a thread
		// that already holds the lock, it returns at once because the lock is reentrant.
		lock.lock();
		lock.unlock();
	}

	/**
	 * True if any thread holds the lock.
	 */
	public boolean isLocked() {
		// Reports a hold by any thread, including the caller.
		final boolean result = lock.isLocked();
		Log.trace(this, "isLocked", status() + " locked? " + result);
		return result;
	}

	/**
	 * Same result as isLocked, without log output.
	 */
	public boolean isLockedNoTrace() {
		return lock.isLocked();
	}

	public String status() {
		StringBuilder sb = new StringBuilder("SessionLock: ").append(sessionName).append(" is ").append(lock);
		if (lock.isLocked())
			sb.append(" and is locked by ").append(owner);
		// The queue length is an estimate, since threads can join or leave while it is read.
		return sb.append("; waiting threads = ").append(lock.getQueueLength()).toString();
	}
}
