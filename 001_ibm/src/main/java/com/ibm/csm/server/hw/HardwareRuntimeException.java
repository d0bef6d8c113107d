package com.ibm.csm.server.hw;

/**
 * Unchecked, so hardware-layer failures can travel up through callers without throws clauses.
 */
public class HardwareRuntimeException
	extends RuntimeException
{
	/**
	 * Creates a <code>HardwareRuntimeException</code> with the specified error
	 * message.
	 * 
	 * @param message
	 *            String representation of the error message.
	 */
	public HardwareRuntimeException(String message)
	{
		super(message);
	}

	/**
	 * Creates a <code>HardwareRuntimeException</code> with the specified error
	 * message and cause of the exception.
	 * 
	 * @param message
	 *            String representation of the error message.
	 * @param cause
	 *            The cause of the exception.
	 */
	public HardwareRuntimeException(String message,
									Throwable cause)
	{
		super(message,cause);
	}

	/**
	 * Creates a <code>HardwareRuntimeException</code> with only the cause of
	 * the exception.
	 * 
	 * @param cause
	 *            The cause of the exception.
	 */
	public HardwareRuntimeException(Throwable cause)
	{
		super(cause);
	}
}
