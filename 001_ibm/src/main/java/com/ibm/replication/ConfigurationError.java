/*
 * An unchecked Error carrying only a message, for a setup that the program can't run with.
 */
package com.ibm.replication;

/**
 * The server or the GUI is set up in a way that keeps it from working, such as a missing
 * certificate.
 */
public class ConfigurationError extends Error {

	private static final long serialVersionUID = 1L;

	public ConfigurationError(String message) {
		super(message);
	}
}
