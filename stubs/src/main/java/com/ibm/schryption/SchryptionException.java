/*
 * Stand-in for the maker's password encryption library (outside code): its failure.
 */
package com.ibm.schryption;

/**
 * A string could not be encrypted or decrypted.
 */
public class SchryptionException extends Exception {

	private static final long serialVersionUID = 1L;

	public SchryptionException(String message) {
		super(message);
	}

	public SchryptionException(String message, Throwable cause) {
		super(message, cause);
	}
}
