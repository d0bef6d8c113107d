/*
 * Stand-in for the maker's SNMP library (outside code); hands on to SNMP4J.
 * The library's start and end: trap sessions can be opened between the two.
 */
package com.tivoli.snmp;

import java.util.HashSet;
import java.util.Set;

/**
 * Starts and ends the use of SNMP; ending closes the sessions still open.
 */
public final class SnmpV1API {

	private static boolean initialized;
	private static int localPort = -1;
	private static final Set<SnmpTrapSession> sessions = new HashSet<SnmpTrapSession>();

	private SnmpV1API() {
	}

	/**
	 * @param port the local UDP port that sessions send from; -1 for any free port
	 */
	public static synchronized void initialize(int port) {
		localPort = port;
		initialized = true;
	}

	/** Closes every open session; none can be opened until the next initialize. */
	public static synchronized void terminate() {
		initialized = false;
		for (SnmpTrapSession session : new HashSet<SnmpTrapSession>(sessions)) {
			session.close();
		}
	}

	/**
	 * @return the local port that sessions send from, -1 for any
	 * @throws IllegalStateException if SNMP is not initialized
	 */
	static synchronized int localPort() {
		if (!initialized) {
			throw new IllegalStateException("SNMP is not initialized");
		}
		return localPort;
	}

	static synchronized void opened(SnmpTrapSession session) {
		sessions.add(session);
	}

	static synchronized void closed(SnmpTrapSession session) {
		sessions.remove(session);
	}
}
