/*
 * Stand-in for the XIV client API (a device client library): a failure talking to an XIV system.
 */
package com.ibm.replication.hw.xiv;

public class XIVException extends Exception {
	private static final long serialVersionUID = 1L;

	public XIVException(String message) {
		super(message);
	}
}
