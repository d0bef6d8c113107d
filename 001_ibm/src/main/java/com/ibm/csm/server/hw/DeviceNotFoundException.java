/*
 * As a subclass of DeviceMemoryMapException it is caught by handlers of that type, so a handler
 * that wants this case alone must catch it first.
 */
package com.ibm.csm.server.hw;

/**
 * Thrown when a device memory map does not hold the device asked for.
 */
public class DeviceNotFoundException extends DeviceMemoryMapException
{
	private static final long serialVersionUID = 1L;

	public DeviceNotFoundException()
	{
		super();
	}

	public DeviceNotFoundException(String message)
	{
		super(message);
	}

	public DeviceNotFoundException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
