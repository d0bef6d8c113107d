/*
 * Stand-in for the HMC client library (outside code): the HMC answers but does not manage the
 * storage system asked for (reason 4).
 */
package com.ibm.storage.ess.ni.exception;

public class NIUnavailableStorageServerException extends NIUnavailableServerException {

	private static final long serialVersionUID = 1L;

	public NIUnavailableStorageServerException(String message) {
		super(message, 4);
	}
}
