/*
 * Stand-in for the maker's logging toolkit (outside code); hands on to java.util.logging.
 */
package com.ibm.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the events at or above its level on to its own listeners.
 */
public class LevelFilter implements LogEventListener {

	private final String name;
	private final Level level;
	private final List<LogEventListener> listeners = new CopyOnWriteArrayList<LogEventListener>();

	public LevelFilter(String name, Level level) {
		this.name = name;
		this.level = level;
	}

	public void addLogEventListener(LogEventListener listener) {
		listeners.add(listener);
	}

	public void handleEvent(LogEvent event) {
		if (level != Level.NONE && event.getLevel().getValue() >= level.getValue()) {
			for (LogEventListener listener : listeners) {
				listener.handleEvent(event);
			}
		}
	}

	public String getName() {
		return name;
	}

	public void close() {
		for (LogEventListener listener : listeners) {
			listener.close();
		}
	}
}
