/*
 * Stand-in for the app server's password encoding (outside code): a password that cannot be
 * encoded.
 */
package com.ibm.websphere.crypto;

/**
 * The password cannot be encoded.
 */
public class InvalidPasswordEncodingException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidPasswordEncodingException(String message) {
		super(message);
	}
}
