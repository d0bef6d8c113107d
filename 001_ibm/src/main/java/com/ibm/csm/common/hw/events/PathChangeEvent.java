/*
 * Carries the identification of one path whose state changed, with the timestamp inherited from
 * the base event.
 */
package com.ibm.csm.common.hw.events;

import com.ibm.csm.common.hw.base.PathIdentification;

/**
 * A path between two storage systems changed its state.
 */
public class PathChangeEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	private final PathIdentification thePath;

	public PathChangeEvent(PathIdentification thePath)
	{
		this.thePath = thePath;
	}

	public PathIdentification getThePath()
	{
		return thePath;
	}

	@Override
	public String toString()
	{
		// Prints the path through its own toString.
		return "PathChangeEvent[" + thePath + "]";
	}
}
