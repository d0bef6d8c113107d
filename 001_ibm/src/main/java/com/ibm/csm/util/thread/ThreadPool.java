package com.ibm.csm.util.thread;

/**
 * A pool of threads that runs the work handed to it.
 */
public interface ThreadPool {

	/**
	 * Queues the work; a pool thread runs it as soon as one is free.
	 * 
	 * @throws java.util.concurrent.RejectedExecutionException if the pool is shut down
	 */
	void addWork(Work work);

	/**
	 * Takes back work that was queued and has not started yet.
	 * 
	 * @return true if the work was still waiting and will not run
	 */
	boolean recallWork(Work work);
}
