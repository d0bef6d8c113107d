/*
 * Immutable base for storage events: subclasses give a name and may add text through
 * specificToString, while type, subtype and data stay as passed. The data array is returned
 * without a copy. toString shows the data as blank-separated hex bytes, or nothing when it is
 * null. Example: EventReconfig with type 67 and data {1, 44} gives
 * EventReconfig[type=67;subtype=0;data=01 2c;].
 */
package com.ibm.ess.api.events;

import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * Base of the events the storage system reports to a client program: an event type (for example
 * 60 FlashCopy, 61 PPRC, 67 reconfiguration, 110 connection), a subtype and the raw event data.
 */
public abstract class Event
{
	private final int eventType;
	private final int eventSubtype;
	private final byte[] eventData;

	public Event(int eventType, int eventSubtype, byte[] eventData)
	{
		this.eventType = eventType;
		this.eventSubtype = eventSubtype;
		this.eventData = eventData;
	}

	/**
	 * Returns a string naming this event.
	 */
	public abstract String getEventName();

	/**
	 * The part of toString that belongs to the concrete event; empty unless a subclass adds one.
	 */
	protected String specificToString()
	{
		return "";
	}

	public final int getEventType()
	{
		return eventType;
	}

	public final int getEventSubtype()
	{
		return eventSubtype;
	}

	public final byte[] getEventData()
	{
		return eventData;
	}

	@Override
	public String toString()
	{
		return new StringBuffer(getEventName()).append("[type=").append(eventType)
			.append(";subtype=").append(eventSubtype)
			.append(";data=").append(eventData == null ? "" : ByteArrayConverter.buildStringFromArray(eventData))
			.append(";").append(specificToString()).append("]").toString();
	}
}
