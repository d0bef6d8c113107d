/*
 * Stand-in for the SVC CLI API (a device client library): a CLI connection failure. Reason codes:
 * 2 no SSH server found at the address, 3 unsupported SSH version, 4 communication failure,
 * 5 authentication failure.
 */
package com.ibm.svc.cli.api;

public class ConnectionException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int reasonCode;

	public ConnectionException(int reasonCode, String message) {
		super(message);
		this.reasonCode = reasonCode;
	}

	public int getReasonCode() {
		return reasonCode;
	}
}
