/*
 * Checked exception that carries only a message; the authentication and unsupported-server
 * exceptions extend it.
 */
package com.ibm.ess.api.client;

/**
 * Thrown when an API client or one of its cluster connections cannot be created.
 */
public class ClientCreationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClientCreationException(String msg) {
		super(msg);
	}
}
