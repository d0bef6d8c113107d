/*
 * Checked exception whose three constructors hand message and cause unchanged to Exception, so
 * callers must catch or declare it.
 */
package com.ibm.csm.server.hw.ess.db;

/**
 * Thrown when an ESS path is not in the database.
 */
public class ESSPathNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ESSPathNotFoundException()
	{
		super();
	}

	public ESSPathNotFoundException(String message)
	{
		super(message);
	}

	public ESSPathNotFoundException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
