/*
 * Stand-in for the SVC CLI API's logger (a device client library); hands on to java.util.logging.
 */
package com.ibm.svc.cli.api.util;

import java.util.logging.Level;

public final class Logger {
	private Logger() {
	}

	public static void exception(Object source, String method, Throwable t) {
		String name = source instanceof Class ? ((Class<?>) source).getName() : source.getClass().getName();
		java.util.logging.Logger.getLogger(name).logp(Level.WARNING, name, method, t.getMessage(), t);
	}
}
