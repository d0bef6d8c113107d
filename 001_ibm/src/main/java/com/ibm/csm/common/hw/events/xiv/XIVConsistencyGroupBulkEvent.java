/*
 * Carries XIV consistency group events as one bulk event. The same array is passed up through both
 * bulk base classes and also kept here with its XIV type.
 */
package com.ibm.csm.common.hw.events.xiv;

import com.ibm.csm.common.hw.events.ConsistencyGroupBulkEvent;

/**
 * XIV consistency group changes posted together.
 */
public class XIVConsistencyGroupBulkEvent extends ConsistencyGroupBulkEvent
{
	private static final long serialVersionUID = 1L;

	private final XIVConsistencyGroupEvent[] xivEvents;

	public XIVConsistencyGroupBulkEvent(XIVConsistencyGroupEvent[] xivEvents)
	{
		super(xivEvents);
		// Null gives an empty array, matching the base classes.
		this.xivEvents = (xivEvents == null) ? new XIVConsistencyGroupEvent[0] : xivEvents;
	}

	public XIVConsistencyGroupEvent[] getXIVConsistencyGroupEvents()
	{
		return xivEvents;
	}
}
