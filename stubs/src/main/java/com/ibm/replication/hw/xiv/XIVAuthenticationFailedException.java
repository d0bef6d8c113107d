/*
 * Stand-in for the XIV client API (a device client library): the system refused the user and password.
 */
package com.ibm.replication.hw.xiv;

public class XIVAuthenticationFailedException extends XIVException {
	private static final long serialVersionUID = 1L;

	public XIVAuthenticationFailedException(String message) {
		super(message);
	}
}
