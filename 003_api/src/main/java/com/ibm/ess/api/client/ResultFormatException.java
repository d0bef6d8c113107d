/*
 * Checked exception with a message and, optionally, the cause that made the response unreadable.
 */
package com.ibm.ess.api.client;

/**
 * Thrown when a CCW response does not have the layout its parser expects.
 */
public class ResultFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public ResultFormatException(String msg) {
		super(msg);
	}

	public ResultFormatException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
