/*
 * A subclass of ClientCreationException, so a handler for creation failures also covers
 * unsupported servers.
 */
package com.ibm.ess.api.client;

/**
 * Thrown when the server does not support the requested function or level.
 */
public class ServerUnsupportedException extends ClientCreationException {

	private static final long serialVersionUID = 1L;

	public ServerUnsupportedException(String msg) {
		super(msg);
	}
}
