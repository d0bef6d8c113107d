/*
 * Stand-in for the app server's password encoding (outside code): an encoding algorithm that is
 * not supported.
 */
package com.ibm.ws.crypto.util;

/**
 * The named password encoding algorithm is not supported.
 */
public class UnsupportedCryptoAlgorithmException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedCryptoAlgorithmException(String message) {
		super(message);
	}
}
