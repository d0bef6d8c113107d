/*
 * Stand-in for the HMC client library (outside code): a FastCCW stream failed; reason code 1 is a
 * passing condition worth a retry, any other code is final.
 */
package com.ibm.storage.ess.ni.exception;

public class NIIOException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int reasonCode;

	public NIIOException(String message, int reasonCode) {
		super(message);
		this.reasonCode = reasonCode;
	}

	public int getReasonCode() {
		return reasonCode;
	}
}
