/*
 * The subtype is always 0 and the type is whatever the caller passes; specificToString adds
 * nothing, so toString shows only the base fields.
 */
package com.ibm.ess.api.events;

/**
 * Reports that the connection to a storage system came back (type 110); the data holds the LSS numbers of the box, four bytes each.
 */
public final class EventConnection extends Event
{
	public EventConnection(int eventType, byte[] eventData)
	{
		super(eventType, 0, eventData);
	}

	@Override
	public String getEventName()
	{
		return "EventConnection";
	}

	@Override
	protected String specificToString()
	{
		return "";
	}
}
