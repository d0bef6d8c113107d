/*
 * Stand-in for the HMC client library (outside code): a request the HMC refused or could not
 * carry out, with its code and reason code.
 */
package com.ibm.storage.ess.ni.exception;

public class NIServerException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;
	private final int reasonCode;

	public NIServerException(String message, int code, int reasonCode) {
		super(message);
		this.code = code;
		this.reasonCode = reasonCode;
	}

	public int getCode() {
		return code;
	}

	public int getReasonCode() {
		return reasonCode;
	}

	public String toString() {
		return getClass().getName() + ": " + getMessage() + " (code=" + code + ", reason=" + reasonCode + ")";
	}
}
