/*
 * Logs client-side failures through a java.util.logging logger named for the client package,
 * always at SEVERE.
 */
package com.ibm.csm.client;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The client side's log; forced entries are written whatever level the log is set to.
 */
public final class CLog {

	private static final Logger logger = Logger.getLogger("com.ibm.csm.client");

	private CLog() {
	}

	/**
	 * Writes the exception at SEVERE, with the class of the object and the method it came from.
	 */
	public static void forceException(Object obj, String method, Throwable t) {
		// A Class argument names itself, so static code can pass its class; null gives an empty
		// class name.
		String className = (obj instanceof Class) ? ((Class<?>) obj).getName()
				: (obj == null ? "" : obj.getClass().getName());
		// The message is the exception's own text, and the exception is attached so its stack
		// trace is logged too.
		logger.logp(Level.SEVERE, className, method, String.valueOf(t), t);
	}
}
