/*
 * Fans each trace line and exception of the relay out to every registered logger, in registration
 * order.
 */
package com.ibm.tpcr.monitor.snmp;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The loggers the SNMP trap relay writes its trace and exceptions to.
 */
public final class TpcSnmpLogRegistration {

	/**
	 * Copy-on-write, so a logger can register while relay threads are logging. With no logger
	 * registered, the output is dropped.
	 */
	private static final CopyOnWriteArrayList<TpcSnmpLogInterface> loggers = new CopyOnWriteArrayList<TpcSnmpLogInterface>();

	private TpcSnmpLogRegistration() {
	}

	/**
	 * Adds a logger; one that is already registered is not added again.
	 */
	public static void registerLogger(TpcSnmpLogInterface logger) {
		loggers.addIfAbsent(logger);
	}

	static void trace(Object obj, String method, String text) {
		for (TpcSnmpLogInterface logger : loggers) {
			logger.sendTrace(obj, method, text);
		}
	}

	static void exception(Object obj, String method, Throwable t) {
		for (TpcSnmpLogInterface logger : loggers) {
			logger.sendException(obj, method, t);
		}
	}
}
