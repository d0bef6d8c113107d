package com.ibm.csm.util.thread;

/**
 * A unit of work that a ThreadService runs on one of its threads, or that a SchedulerService runs
 * at a given time or period.
 */
public interface Work {

	/**
	 * Does the work. Called on a pool thread.
	 */
	void work();
}
