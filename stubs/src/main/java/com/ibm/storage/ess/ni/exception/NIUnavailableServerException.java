/*
 * Stand-in for the HMC client library (outside code): the HMC could not be reached; reason 1 too
 * many clients, 2 refused, 3 disconnected, 4 storage system unavailable.
 */
package com.ibm.storage.ess.ni.exception;

public class NIUnavailableServerException extends NIServerException {

	private static final long serialVersionUID = 1L;

	public NIUnavailableServerException(String message, int reasonCode) {
		super(message, 0, reasonCode);
	}
}
