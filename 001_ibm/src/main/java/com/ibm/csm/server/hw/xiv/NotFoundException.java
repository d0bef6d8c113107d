package com.ibm.csm.server.hw.xiv;

/**
 * Exception indicating that a requested resource does not exist.
 */
public class NotFoundException extends Exception {
	/**
	 * Fixed serialization ID. Keep it so that serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 6386764005090434798L;

	public NotFoundException() {
		super();
	}

	public NotFoundException(String message) {
		super(message);
	}
}
