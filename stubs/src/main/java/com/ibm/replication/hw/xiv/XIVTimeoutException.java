/*
 * Stand-in for the XIV client API (a device client library): the system did not answer in time.
 */
package com.ibm.replication.hw.xiv;

public class XIVTimeoutException extends XIVException {
	private static final long serialVersionUID = 1L;
	private final long timeoutInMillis;

	public XIVTimeoutException(long timeoutInMillis) {
		super("No answer within " + timeoutInMillis + " ms");
		this.timeoutInMillis = timeoutInMillis;
	}

	public long getTimeoutInMillis() {
		return timeoutInMillis;
	}
}
