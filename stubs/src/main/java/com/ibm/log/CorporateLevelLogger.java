/*
 * Stand-in for the maker's logging toolkit (outside code); hands on to java.util.logging.
 */
package com.ibm.log;

/**
 * A level logger with entry, exit, exception, text and message key events, each for a calling
 * object (or its class or class name) and method.
 */
public class CorporateLevelLogger extends LevelLogger {

	private String messageFile;

	/**
	 * @param messageFile the base name of the resource bundle that message keys are looked up in
	 */
	public void setMessageFile(String messageFile) {
		this.messageFile = messageFile;
	}

	@Override
	String getMessageFile() {
		return messageFile;
	}

	public void entry(Level level, Object caller, String method) {
		send(level, caller, method, "Entry", null, null, null);
	}

	public void entry(Level level, Object caller, String method, String parameter) {
		send(level, caller, method, "Entry " + parameter, null, null, null);
	}

	public void entry(Level level, Object caller, String method, Object[] parameters) {
		send(level, caller, method, "Entry " + join(parameters), null, null, null);
	}

	public void exit(Level level, Object caller, String method) {
		send(level, caller, method, "Exit", null, null, null);
	}

	public void exit(Level level, Object caller, String method, Object returnValue) {
		send(level, caller, method, "Exit " + returnValue, null, null, null);
	}

	public void exception(Level level, Object caller, String method, Throwable thrown) {
		send(level, caller, method, "Exception", null, null, thrown);
	}

	public void exception(Level level, Object caller, String method, Throwable thrown, String text) {
		send(level, caller, method, text, null, null, thrown);
	}

	/**
	 * Logs a text; inserts fill its {0}, {1} ... placeholders.
	 */
	public void text(Level level, Object caller, String method, String text, Object... inserts) {
		send(level, caller, method, text, null, inserts, null);
	}

	/**
	 * Logs the message of a key in the message file; inserts fill its placeholders.
	 */
	public void message(Level level, Object caller, String method, String messageKey, Object... inserts) {
		send(level, caller, method, null, messageKey, inserts, null);
	}

	private static String join(Object[] values) {
		if (values == null) {
			return "null";
		}
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			out.append(i > 0 ? ", " : "").append(values[i]);
		}
		return out.toString();
	}
}
