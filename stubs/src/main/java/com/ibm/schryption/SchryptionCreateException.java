/*
 * Stand-in for the maker's password encryption library (outside code): failure to set it up.
 */
package com.ibm.schryption;

/**
 * A Schryption could not be created from its key string.
 */
public class SchryptionCreateException extends SchryptionException {

	private static final long serialVersionUID = 1L;

	public SchryptionCreateException(String message, Throwable cause) {
		super(message, cause);
	}
}
