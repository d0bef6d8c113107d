/*
 * Records the event a status message waits for and a list of events that also end it; callers test
 * incoming events with doesEventClearMessage. The awaited event name is exposed only through its
 * getter. It is not among the clearing events unless the caller lists it there too.
 */
package com.ibm.csm.common.policy.status;

import java.util.Arrays;
import java.util.List;

/**
 * The session waits for an event of a role pair, e.g. its pairs reaching a state; the message goes
 * when that event, or one of the events that clear it, arrives.
 */
public class WaitingForRolePairStateStatusMessage extends StatusMessage
{
	private static final long serialVersionUID = 1L;

	private final String eventName;
	private final List<String> clearingEvents;

	public WaitingForRolePairStateStatusMessage(String rolePairName, String msgKey, String eventName, String[] clearingEvents)
	{
		super(rolePairName, msgKey, new String[] { rolePairName });
		this.eventName = eventName;
		// A null clearing list becomes an empty one, so doesEventClearMessage then returns false
		// for every event. A non-null array stays the backing store of the list.
		this.clearingEvents = Arrays.asList(clearingEvents == null ? new String[0] : clearingEvents);
	}

	public String getEventName()
	{
		return eventName;
	}

	/**
	 * Uses an exact, case-sensitive equals match. A null event matches only a null entry in the
	 * list.
	 */
	public boolean doesEventClearMessage(String event)
	{
		return clearingEvents.contains(event);
	}
}
