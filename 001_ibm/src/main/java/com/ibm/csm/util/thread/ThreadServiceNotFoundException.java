package com.ibm.csm.util.thread;

/**
 * Thrown when no thread service is registered under the name asked for.
 */
public class ThreadServiceNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ThreadServiceNotFoundException(String name) {
		super("No thread service is registered under the name " + name);
	}
}
