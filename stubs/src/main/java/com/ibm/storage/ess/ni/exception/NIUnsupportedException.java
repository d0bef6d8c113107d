/*
 * Stand-in for the HMC client library (outside code): the HMC does not support the request.
 */
package com.ibm.storage.ess.ni.exception;

public class NIUnsupportedException extends NIServerException {

	private static final long serialVersionUID = 1L;

	public NIUnsupportedException(String message) {
		super(message, 0, 0);
	}
}
