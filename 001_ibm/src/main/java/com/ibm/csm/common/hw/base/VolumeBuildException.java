/*
 * Checked exception with a message only; the ESSVolumeIdentification string constructor throws it
 * for every parse failure.
 */
package com.ibm.csm.common.hw.base;

/**
 * Thrown when a volume identification cannot be built from a string.
 */
public class VolumeBuildException extends Exception
{
	private static final long serialVersionUID = 1L;

	public VolumeBuildException(String message)
	{
		super(message);
	}
}
