/*
 * Carries path changes as one bulk event with a typed array beside the base copy.
 */
package com.ibm.csm.common.hw.events;

/**
 * Path changes posted together.
 */
public class PathChangeBulkEvent extends BaseBulkEvent
{
	private static final long serialVersionUID = 1L;

	private final PathChangeEvent[] pathChangeEvents;

	public PathChangeBulkEvent(PathChangeEvent[] pathChangeEvents)
	{
		super(pathChangeEvents);
		// Null gives an empty array, matching the base class.
		this.pathChangeEvents = (pathChangeEvents == null) ? new PathChangeEvent[0] : pathChangeEvents;
	}

	public PathChangeEvent[] getPathChangeEvents()
	{
		return pathChangeEvents;
	}
}
