/*
 * Stand-in for the maker's logging toolkit (outside code); hands on to java.util.logging.
 * One event sent by a logger to its listeners.
 */
package com.ibm.log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A logged event: either a text or a message key of a message file, with its inserts.
 */
public class LogEvent {

	private final long timeStamp = System.currentTimeMillis();
	private final String threadName = Thread.currentThread().getName();
	private final String component;
	private final Level level;
	private final String loggingClass;
	private final String loggingMethod;
	private final String text;
	private final String messageKey;
	private final String messageFile;
	private final Object[] inserts;
	private final String stackTrace;

	LogEvent(String component, Level level, Object caller, String method, String text, String messageKey, String messageFile,
			Object[] inserts, Throwable thrown) {
		this.component = component;
		this.level = level;
		this.loggingClass = caller == null ? null
				: caller instanceof Class ? ((Class<?>) caller).getName() : caller instanceof String ? (String) caller : caller.getClass().getName();
		this.loggingMethod = method;
		this.text = text;
		this.messageKey = messageKey;
		this.messageFile = messageFile;
		this.inserts = inserts;
		this.stackTrace = thrown == null ? null : stackTraceOf(thrown);
	}

	/** The trace of thrown, starting on a new line. */
	private static String stackTraceOf(Throwable thrown) {
		StringWriter out = new StringWriter();
		thrown.printStackTrace(new PrintWriter(out));
		return System.lineSeparator() + out.toString().trim();
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public String getThreadName() {
		return threadName;
	}

	public String getComponent() {
		return component;
	}

	public Level getLevel() {
		return level;
	}

	/** @return the name of the class that logged the event, or null */
	public String getLoggingClass() {
		return loggingClass;
	}

	public String getLoggingMethod() {
		return loggingMethod;
	}

	/** @return the text, or null for a message key event */
	public String getText() {
		return text;
	}

	public String getMessageKey() {
		return messageKey;
	}

	/** @return the base name of the resource bundle the message key is in, or null */
	public String getMessageFile() {
		return messageFile;
	}

	public Object[] getInserts() {
		return inserts;
	}

	/** @return the stack trace of an exception event, or null */
	public String getStackTrace() {
		return stackTrace;
	}
}
