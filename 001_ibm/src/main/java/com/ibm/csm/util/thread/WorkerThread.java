/*
 * Signals the end of performWork through the object's monitor, so that a waiting thread can go on.
 */
package com.ibm.csm.util.thread;

/**
 * Work that another thread can wait for: the submitter hands it to a ThreadService and later calls
 * waitForComplete() before reading the results the worker left in its fields.
 */
public abstract class WorkerThread implements Work {

	private boolean complete = false;

	/**
	 * Does the actual work; the worker counts as complete afterwards, even when this throws.
	 */
	protected abstract void performWork();

	@Override
	public final void work() {
		try {
			performWork();
		} finally {
			synchronized (this) {
				// Setting the flag under the lock also makes the fields performWork wrote visible
				// to a thread returning from waitForComplete.
				complete = true;
				notifyAll();
			}
		}
	}

	/**
	 * Blocks until performWork has ended. An interrupt ends the wait early and is kept on the
	 * thread.
	 */
	public synchronized void waitForComplete() {
		// The loop covers spurious wakeups, and a call made after completion returns at once.
		while (!complete) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
