/*
 * Carries one of CSMClient's failure codes beside the usual message and cause, so callers can
 * branch on getType.
 */
package com.ibm.csm.client;

import com.ibm.csm.common.CSMException;

/**
 * A failure of the client's connection to the server. The type tells what failed; the GUI reads
 * type 2 as a refused authentication and types 6, 7 and 8 as a lost or missing connection.
 */
public class CSMClientException extends CSMException {

	private static final long serialVersionUID = 1L;

	/**
	 * One of the codes defined on CSMClient, such as CONNECT_FAILED; the value is not checked
	 * here.
	 */
	private final int type;

	public CSMClientException(int type, String message) {
		super(message);
		this.type = type;
	}

	public CSMClientException(int type, String message, Throwable cause) {
		super(message, cause);
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
