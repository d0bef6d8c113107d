/*
 * Stand-in for the maker's logging toolkit (outside code); hands on to java.util.logging.
 */
package com.ibm.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A logger that sends the events at or above its level to its listeners.
 */
public class LevelLogger {

	private volatile Level level = Level.ALL;
	private String name;
	private String component;
	private final List<LogEventListener> listeners = new CopyOnWriteArrayList<LogEventListener>();

	public void setLevel(Level level) {
		this.level = level;
	}

	public Level getLevel() {
		return level;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public void addLogEventListener(LogEventListener listener) {
		listeners.add(listener);
	}

	public void removeLogEventListener(LogEventListener listener) {
		listeners.remove(listener);
	}

	public LogEventListener[] getLogEventListeners() {
		return listeners.toArray(new LogEventListener[0]);
	}

	/**
	 * @return true when the logger has a listener and is not set to Level.NONE
	 */
	public boolean isLogging() {
		return level != Level.NONE && !listeners.isEmpty();
	}

	/** Logs a text. */
	public void text(Level eventLevel, String text) {
		send(eventLevel, null, null, text, null, null, null);
	}

	/** Logs an exception with a text. */
	public void exception(Level eventLevel, Throwable thrown, String text) {
		send(eventLevel, null, null, text, null, null, thrown);
	}

	/**
	 * Builds and sends an event when its level passes the logger's.
	 */
	void send(Level eventLevel, Object caller, String method, String text, String messageKey, Object[] inserts, Throwable thrown) {
		Level threshold = level;
		if (threshold == Level.NONE || eventLevel.getValue() < threshold.getValue() || listeners.isEmpty()) {
			return;
		}
		LogEvent event = new LogEvent(component, eventLevel, caller, method, text, messageKey, getMessageFile(), inserts, thrown);
		for (LogEventListener listener : listeners) {
			listener.handleEvent(event);
		}
	}

	/** @return the base name of the resource bundle that message keys are looked up in, or null */
	String getMessageFile() {
		return null;
	}
}
