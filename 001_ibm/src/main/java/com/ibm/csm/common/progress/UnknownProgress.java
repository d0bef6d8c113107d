/*
 * Progress whose percentage is always -1, the value other progress types also use for unknown.
 */
package com.ibm.csm.common.progress;

/**
 * Progress that cannot be known, for example while a pair's state is unknown.
 */
public class UnknownProgress extends Progress
{
	private static final long serialVersionUID = 1L;

	public int getPercentComplete()
	{
		return -1;
	}
}
