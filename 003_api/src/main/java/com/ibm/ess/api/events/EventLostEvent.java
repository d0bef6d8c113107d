/*
 * Fixes the type at EVENT_TYPE_LOST and takes the subtype as a short, widened to int for the base
 * class. specificToString adds nothing to toString.
 */
package com.ibm.ess.api.events;

/**
 * Tells the client program that events were lost, so the state it built from events must be
 * read again from the storage system.
 */
public final class EventLostEvent extends Event
{
	/**
	 * Event type of lost events.
	 */
	public static final int EVENT_TYPE_LOST = 97;

	public EventLostEvent(byte[] eventData, short eventSubtype)
	{
		super(EVENT_TYPE_LOST, eventSubtype, eventData);
	}

	@Override
	public String getEventName()
	{
		return "EventLostEvent";
	}

	@Override
	protected String specificToString()
	{
		return "";
	}
}
