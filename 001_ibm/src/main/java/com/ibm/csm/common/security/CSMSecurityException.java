/*
 * A subclass of SecurityException, and so unchecked, carrying a message and optionally a cause.
 */
package com.ibm.csm.common.security;

/**
 * Thrown when the current user lacks the permission an operation needs.
 */
public class CSMSecurityException extends SecurityException
{
	private static final long serialVersionUID = 1L;

	public CSMSecurityException(String message)
	{
		super(message);
	}

	public CSMSecurityException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
