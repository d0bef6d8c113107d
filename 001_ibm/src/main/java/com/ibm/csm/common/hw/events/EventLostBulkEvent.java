/*
 * Carries lost-event notices as one bulk event with a typed array beside the base copy.
 */
package com.ibm.csm.common.hw.events;

/**
 * Lost hardware events posted together.
 */
public class EventLostBulkEvent extends BaseBulkEvent
{
	private static final long serialVersionUID = 1L;

	private final EventLostEvent[] eventLostEvents;

	public EventLostBulkEvent(EventLostEvent[] eventLostEvents)
	{
		super(eventLostEvents);
		// Null gives an empty array, matching the base class.
		this.eventLostEvents = (eventLostEvents == null) ? new EventLostEvent[0] : eventLostEvents;
	}

	public EventLostEvent[] getEventLostEvents()
	{
		return eventLostEvents;
	}
}
