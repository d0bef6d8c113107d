package com.ibm.csm.server.hw;

/**
 * <code>ClientStartupException</code> is a <code>HardwareException</code>
 * thrown if there is an error when a <code>HardwareClient</code> initially
 * starts up.
 * 
 */
public class ClientStartupException extends HardwareException {

	/**
	 * Constructor for <code>ClientStartupException</code>.
	 */
	public ClientStartupException() {
		super();
	}

	/**
	 * Constructor for <code>ClientStartupException</code>.
	 * 
	 * @param hwMessage the hw message
	 * @param msg the msg
	 */
	public ClientStartupException(String hwMessage, String msg) {
		// Arguments pass straight to HardwareException. This class adds only a distinct type, so
		// callers can catch startup failures apart from other hardware errors.
		super(hwMessage, msg);
	}

	/**
	 * Constructor for <code>ClientStartupException</code>.
	 * 
	 * @param hwMessage the hw message
	 * @param msgInserts the insert strings for the hw message errors xml message
	 * @param msg the msg
	 */
	public ClientStartupException(String hwMessage, String[] msgInserts, String msg) {
		super(hwMessage, msgInserts, msg);
	}
}
