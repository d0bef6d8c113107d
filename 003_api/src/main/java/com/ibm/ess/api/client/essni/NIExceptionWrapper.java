/*
 * Abstract checked exception that holds another exception and reports that exception's text from
 * toString; subclasses supply getReasonCode.
 */
package com.ibm.ess.api.client.essni;

/**
 * A wrapper class for ESSNI exceptions.
 */
public abstract class NIExceptionWrapper extends Exception {
	private static final long serialVersionUID = 1L;
	private final Exception e;
	
	public NIExceptionWrapper(Exception e) {
		this.e = e;
	}
	
	public abstract int getReasonCode();
	
	public String toString() {
		return e.toString();
	}
}
