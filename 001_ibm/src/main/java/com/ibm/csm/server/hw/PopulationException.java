/*
 * Checked exception for an element catalog population of a storage system that fails, with the
 * usual message and cause constructors.
 */
package com.ibm.csm.server.hw;

/**
 * Thrown when an element catalog population of a storage system cannot complete.
 */
public class PopulationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PopulationException()
	{
		super();
	}

	public PopulationException(String message)
	{
		super(message);
	}

	public PopulationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
