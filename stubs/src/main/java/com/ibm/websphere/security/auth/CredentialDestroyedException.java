/*
 * Stand-in for the app server's security (outside code): a credential that was destroyed.
 */
package com.ibm.websphere.security.auth;

/**
 * The credential was destroyed and can no longer be read.
 */
public class CredentialDestroyedException extends Exception {

	private static final long serialVersionUID = 1L;

	public CredentialDestroyedException(String message) {
		super(message);
	}
}
