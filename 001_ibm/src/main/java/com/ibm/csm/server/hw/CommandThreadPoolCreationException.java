/*
 * A checked exception carrying only a message and an optional cause; unlike HardwareException, it
 * has no hardware message id or inserts.
 */
package com.ibm.csm.server.hw;

/**
 * Thrown when a command thread pool cannot be created from its properties.
 */
public class CommandThreadPoolCreationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CommandThreadPoolCreationException()
	{
		super();
	}

	public CommandThreadPoolCreationException(String message)
	{
		super(message);
	}

	public CommandThreadPoolCreationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
