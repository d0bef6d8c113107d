package com.ibm.csm.server.ws;

/**
 * This exception is thrown when an operation failed as a result of password
 * issues.
 */
public class TipPasswordException extends Exception {

	private static final long serialVersionUID = -1L;

	/**
	 * The exception's message is taken from the wrapped cause.
	 */
	public TipPasswordException(Throwable t) {
		super(t);
	}
}
