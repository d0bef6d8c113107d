/*
 * Stand-in for the XIV client API (a device client library): the system could not be reached.
 */
package com.ibm.replication.hw.xiv;

public class XIVIOException extends XIVException {
	private static final long serialVersionUID = 1L;

	public XIVIOException(String message) {
		super(message);
	}
}
