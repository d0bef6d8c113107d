/*
 * An unchecked exception whose message carries the name for which getThreadService found no pool.
 */
package com.ibm.csm.util.thread;

/**
 * Thrown when no thread service is registered under the name asked for; unchecked, since a missing
 * pool is a fault of the start.
 */
public class ThreadServiceNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ThreadServiceNotFoundException(String name) {
		super("No thread service is registered under the name " + name);
	}
}
