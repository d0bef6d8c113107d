/*
 * Stand-in for the app server's user registry (outside code): a registry failure.
 */
package com.ibm.websphere.security;

/**
 * The user registry cannot answer a query.
 */
public class CustomRegistryException extends Exception {

	private static final long serialVersionUID = 1L;

	public CustomRegistryException(String message, Throwable cause) {
		super(message, cause);
	}
}
