/*
 * Checked exception built like ESSPathNotFoundException: each constructor passes its message and
 * cause straight to Exception without adding anything.
 */
package com.ibm.csm.server.hw.ess.db;

/**
 * Thrown when an ESS path cannot be created or updated in the database.
 */
public class ESSPathUpdateException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ESSPathUpdateException()
	{
		super();
	}

	public ESSPathUpdateException(String message)
	{
		super(message);
	}

	public ESSPathUpdateException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
