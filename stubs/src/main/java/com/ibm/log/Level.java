/*
 * Stand-in for the maker's logging toolkit (outside code); hands on to java.util.logging.
 * The levels of a log event and of a logger's or filter's threshold.
 */
package com.ibm.log;

import java.io.Serializable;

/**
 * A named logging level. A higher value is more severe; an event passes a threshold when its
 * value is at least the threshold's.
 */
public final class Level implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final Level ALL = new Level("ALL", 0, java.util.logging.Level.ALL);
	public static final Level DEBUG_MAX = new Level("DEBUG_MAX", 1000, java.util.logging.Level.FINEST);
	public static final Level DEBUG_MID = new Level("DEBUG_MID", 2000, java.util.logging.Level.FINER);
	public static final Level DEBUG_MIN = new Level("DEBUG_MIN", 3000, java.util.logging.Level.FINE);
	public static final Level INFO = new Level("INFO", 4000, java.util.logging.Level.INFO);
	public static final Level WARN = new Level("WARN", 5000, java.util.logging.Level.WARNING);
	public static final Level ERROR = new Level("ERROR", 6000, java.util.logging.Level.SEVERE);
	public static final Level FATAL = new Level("FATAL", 7000, java.util.logging.Level.SEVERE);
	public static final Level NONE = new Level("NONE", Integer.MAX_VALUE, java.util.logging.Level.OFF);

	private static final Level[] LEVELS = { ALL, DEBUG_MAX, DEBUG_MID, DEBUG_MIN, INFO, WARN, ERROR, FATAL, NONE };

	private final String name;
	private final int value;
	private final transient java.util.logging.Level javaLevel;

	private Level(String name, int value, java.util.logging.Level javaLevel) {
		this.name = name;
		this.value = value;
		this.javaLevel = javaLevel;
	}

	/**
	 * @param name a level name, in any case
	 * @return the level of that name, or null if there is none
	 */
	public static Level getLevel(String name) {
		for (Level level : LEVELS) {
			if (level.name.equalsIgnoreCase(name)) {
				return level;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public int getValue() {
		return value;
	}

	/** @return the java.util.logging level this level is written at */
	java.util.logging.Level toJavaLevel() {
		return javaLevel;
	}

	private Object readResolve() {
		return getLevel(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
