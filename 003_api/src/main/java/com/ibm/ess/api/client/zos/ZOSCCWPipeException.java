package com.ibm.ess.api.client.zos;

public class ZOSCCWPipeException extends Exception {

	private static final long serialVersionUID = 8340883721860260564L;

	private int m_rc;

	/**
	 * Creates an exception with a String message.
	 * 
	 * @param message The text of the exception message.
	 */
	public ZOSCCWPipeException(final String message) {
		super(message);
		// -2 marks an error that carries no pipe return code. The wrapper uses -1 and -3 for its
		// own failures.
		m_rc = -2;
	}

	/**
	 * Creates an exception object with a return code from the CCW pipe.
	 * 
	 * @param rc The return code from the CCW pipe.
	 */
	public ZOSCCWPipeException(final int rc) {
		super("The CCW Pipe returned an error with return code = " + rc);
		m_rc = rc;
	}

	/**
	 * Returns the return code from the CCW pipe associated with this exception.
	 * 
	 * @return The return code from the CCW pipe.
	 */
	public int getRc() {
		return m_rc;
	}

}
