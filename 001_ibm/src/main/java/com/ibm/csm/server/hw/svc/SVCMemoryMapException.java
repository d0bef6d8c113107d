/*
 * Checked exception that extends DeviceMemoryMapException, so callers that catch that type also
 * catch it. Its constructors pass message and cause through unchanged.
 */
package com.ibm.csm.server.hw.svc;

import com.ibm.csm.server.hw.DeviceMemoryMapException;

/**
 * Thrown when the SVC memory map cannot answer for a cluster, io group or volume.
 */
public class SVCMemoryMapException extends DeviceMemoryMapException
{
	private static final long serialVersionUID = 1L;

	public SVCMemoryMapException()
	{
		super();
	}

	public SVCMemoryMapException(String message)
	{
		super(message);
	}

	public SVCMemoryMapException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
