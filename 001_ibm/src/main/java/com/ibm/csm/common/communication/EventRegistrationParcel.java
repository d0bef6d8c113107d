/*
 * Asks the server to add or remove an event subscription for the client, with isRegister false
 * meaning remove. The event class and the added filter are the two parts that
 * CSMEvent.buildEventFilterKey turns into a key, and a null filter means the class alone.
 */
package com.ibm.csm.common.communication;

/**
 * Asks the server to send the client the events of a class (and additional filter), or to stop.
 */
public class EventRegistrationParcel extends BaseParcel
{
	private static final long serialVersionUID = 1L;

	private final Class<? extends CSMEvent> eventType;
	private final String addedFilter;
	private final boolean isRegister;

	public EventRegistrationParcel(Class<? extends CSMEvent> eventType, String addedFilter, boolean isRegister)
	{
		this.eventType = eventType;
		this.addedFilter = addedFilter;
		this.isRegister = isRegister;
	}

	public Class<? extends CSMEvent> getEventType() { return eventType; }
	public String getAddedFilter() { return addedFilter; }
	public boolean getIsRegister() { return isRegister; }
}
