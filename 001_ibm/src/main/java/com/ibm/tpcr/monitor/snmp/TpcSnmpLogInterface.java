/*
 * Callback for the relay's trace text and exceptions, each given with the calling object and its
 * method name.
 */
package com.ibm.tpcr.monitor.snmp;

/**
 * Receives the trace and the exceptions of the SNMP trap relay, so that they go to the log of the
 * program that runs it.
 */
public interface TpcSnmpLogInterface {

	void sendTrace(Object obj, String method, String text);

	void sendException(Object obj, String method, Throwable t);
}
