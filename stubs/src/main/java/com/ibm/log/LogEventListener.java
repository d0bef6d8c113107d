/*
 * Stand-in for the maker's logging toolkit (outside code); hands on to java.util.logging.
 * A receiver of log events: a filter or a handler.
 */
package com.ibm.log;

/**
 * Receives the events of the loggers or filters it is added to.
 */
public interface LogEventListener {

	void handleEvent(LogEvent event);

	String getName();

	/** Releases what the listener writes to. */
	void close();
}
