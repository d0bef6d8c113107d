/*
 * The subtype is always 0 and the type comes from the caller; toString shows nothing beyond the
 * base fields.
 */
package com.ibm.ess.api.events;

/**
 * Asks the client program to read the configuration of the storage system again (type 67).
 */
public final class EventReconfig extends Event
{
	public EventReconfig(int eventType, byte[] eventData)
	{
		super(eventType, 0, eventData);
	}

	@Override
	public String getEventName()
	{
		return "EventReconfig";
	}

	@Override
	protected String specificToString()
	{
		return "";
	}
}
