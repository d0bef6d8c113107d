/*
 * Checked exception for a consistency group that cannot be found, with the usual message, cause,
 * and message-plus-cause constructors.
 */
package com.ibm.csm.server.session.driver.internal;

public class ConsistencyGroupNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConsistencyGroupNotFoundException(String message){
		super(message);
	}

	public ConsistencyGroupNotFoundException(Throwable cause){
		super(cause);
	}

	public ConsistencyGroupNotFoundException(String message, Throwable cause){
		super(message,cause);
	}

}
