/*
 * Stand-in for the app server's security (outside code): a security service failure.
 */
package com.ibm.websphere.security;

/**
 * A security service, such as the user registry, cannot be had.
 */
public class WSSecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public WSSecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
