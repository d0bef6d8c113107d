/*
 * A checked exception that keeps the message and the underlying cause of a failed read.
 */
package com.ibm.csm.util;

/**
 * Thrown when a properties file can't be read.
 */
public class PropertyException extends Exception {

	private static final long serialVersionUID = 1L;

	public PropertyException(String message, Throwable cause) {
		super(message, cause);
	}
}
