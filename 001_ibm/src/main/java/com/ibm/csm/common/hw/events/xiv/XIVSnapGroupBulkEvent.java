/*
 * Bundles several snapshot group events so they are posted as one bulk event.
 */
package com.ibm.csm.common.hw.events.xiv;

import com.ibm.csm.common.hw.events.BaseBulkEvent;

/**
 * Snapshot group changes posted together.
 */
public class XIVSnapGroupBulkEvent extends BaseBulkEvent
{
	private static final long serialVersionUID = 1L;

	private final XIVSnapGroupEvent[] snapGroupEvents;

	public XIVSnapGroupBulkEvent(XIVSnapGroupEvent[] snapGroupEvents)
	{
		super(snapGroupEvents);
		// A null array is stored as an empty one, so getSnapGroupEvents never returns null.
		this.snapGroupEvents = (snapGroupEvents == null) ? new XIVSnapGroupEvent[0] : snapGroupEvents;
	}

	public XIVSnapGroupEvent[] getSnapGroupEvents()
	{
		return snapGroupEvents;
	}
}
