/*
 * A checked exception with a message only; no cause is kept.
 */
package com.ibm.storage.csm.gui.exception;

/**
 * A GUI property file could not be loaded or saved.
 */
public class PropertyException extends Exception {

	private static final long serialVersionUID = 1L;

	public PropertyException(String message) {
		super(message);
	}
}
