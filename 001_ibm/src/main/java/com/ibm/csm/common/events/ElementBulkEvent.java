/*
 * Groups ElementEvent changes so that listeners receive them in a single event.
 */
package com.ibm.csm.common.events;

import com.ibm.csm.common.communication.CSMEvent;

/**
 * The changes of the element catalog made by one operation, posted together.
 */
public class ElementBulkEvent extends CSMEvent
{
	private static final long serialVersionUID = 1L;

	private final ElementEvent[] elementEvents;

	public ElementBulkEvent(ElementEvent[] elementEvents)
	{
		// A null array becomes empty, so getNumberOfEvents returns 0 rather than throwing; a given
		// array is kept as it is, not copied.
		this.elementEvents = (elementEvents == null) ? new ElementEvent[0] : elementEvents;
	}

	public ElementEvent[] getElementEvents() { return elementEvents; }
	public int getNumberOfEvents() { return elementEvents.length; }
}
