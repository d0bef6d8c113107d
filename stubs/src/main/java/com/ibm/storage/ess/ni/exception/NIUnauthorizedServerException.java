/*
 * Stand-in for the HMC client library (outside code): the HMC refused the user; code 1 not
 * authorized, 2 password expired, 3 new account password expired.
 */
package com.ibm.storage.ess.ni.exception;

public class NIUnauthorizedServerException extends NIServerException {

	private static final long serialVersionUID = 1L;

	public NIUnauthorizedServerException(String message, int code) {
		super(message, code, 0);
	}
}
