/*
 * A subclass of ClientCreationException, so code that catches creation failures also catches
 * refused sign-ons.
 */
package com.ibm.ess.api.client;

/**
 * Thrown when the server refuses the client's user name or password.
 */
public class ServerAuthenticationException extends ClientCreationException {

	private static final long serialVersionUID = 1L;

	public ServerAuthenticationException(String msg) {
		super(msg);
	}
}
