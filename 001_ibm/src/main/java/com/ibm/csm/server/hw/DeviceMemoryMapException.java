/*
 * A checked exception with a message and a cause only; DeviceNotFoundException extends it, so a
 * handler for this type also catches that narrower case.
 */
package com.ibm.csm.server.hw;

/**
 * Thrown when a device memory map cannot answer for a device, for example because the box was removed.
 */
public class DeviceMemoryMapException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DeviceMemoryMapException()
	{
		super();
	}

	public DeviceMemoryMapException(String message)
	{
		super(message);
	}

	public DeviceMemoryMapException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
