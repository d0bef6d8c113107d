/*
 * Checked exception with a message only; getAllControlPathsAsPaths in AsyncPPRCControlPaths passes
 * it on.
 */
package com.ibm.csm.common.hw.base;

/**
 * Thrown when a path identification cannot be built from a string.
 */
public class PathBuildException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PathBuildException(String message)
	{
		super(message);
	}
}
