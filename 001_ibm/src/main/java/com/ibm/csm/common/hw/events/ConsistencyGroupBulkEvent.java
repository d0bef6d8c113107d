/*
 * Carries consistency group events as one bulk event and keeps a typed array beside the one the
 * base class holds.
 */
package com.ibm.csm.common.hw.events;

/**
 * Consistency group changes posted together.
 */
public class ConsistencyGroupBulkEvent extends BaseBulkEvent
{
	private static final long serialVersionUID = 1L;

	private final ConsistencyGroupEvent[] groupEvents;

	public ConsistencyGroupBulkEvent(ConsistencyGroupEvent[] groupEvents)
	{
		super(groupEvents);
		// Null gives an empty typed array, in the same way as the base class.
		this.groupEvents = (groupEvents == null) ? new ConsistencyGroupEvent[0] : groupEvents;
	}

	public ConsistencyGroupEvent[] getGroupEvents()
	{
		return groupEvents;
	}
}
