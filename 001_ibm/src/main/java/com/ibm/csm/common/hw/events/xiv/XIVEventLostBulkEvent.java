/*
 * Wraps a single XIV lost-event notice as a bulk event and keeps the serial of the XIV system
 * beside it.
 */
package com.ibm.csm.common.hw.events.xiv;

import com.ibm.csm.common.hw.events.EventLostBulkEvent;
import com.ibm.csm.common.hw.events.EventLostEvent;

/**
 * Lost events of one XIV system; the caches of that system are expired.
 */
public class XIVEventLostBulkEvent extends EventLostBulkEvent
{
	private static final long serialVersionUID = 1L;

	private final String boxSerial;

	public XIVEventLostBulkEvent(String boxSerial, XIVEventLostEvent event)
	{
		// The one event is passed up as a one-element array.
		super(new EventLostEvent[] { event });
		this.boxSerial = boxSerial;
	}

	public String getBoxSerial()
	{
		return boxSerial;
	}
}
