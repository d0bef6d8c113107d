/*
 * A checked exception that carries only a message, with no cause attached.
 */
package com.ibm.storage.csm.gui.exception;

/**
 * A connection agent could not open or close its connection to the CSM server.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}
}
