/*
 * Marks lost hardware events of one XIV system; the serial is handed to the parent event
 * unchanged.
 */
package com.ibm.csm.common.hw.events.xiv;

import com.ibm.csm.common.hw.events.EventLostEvent;

/**
 * Hardware events of an XIV system, named by its serial number, were lost.
 */
public class XIVEventLostEvent extends EventLostEvent
{
	private static final long serialVersionUID = 1L;

	public XIVEventLostEvent(String boxSerial)
	{
		super(boxSerial);
	}
}
