/*
 * Wraps an array of single hardware events of one class into one event for the event service,
 * together with a flag for events raised on the other server. Subclasses pass their typed array up
 * and also keep their own typed reference, so toString here prints the same events the subclass
 * exposes.
 */
package com.ibm.csm.common.hw.events;

import java.util.Arrays;

import com.ibm.csm.common.communication.CSMEvent;

/**
 * The hardware events of one class, posted together through the event service.
 */
public abstract class BaseBulkEvent extends CSMEvent
{
	private static final long serialVersionUID = 1L;

	private final BaseEvent[] events;
	private boolean remoteEvent = false;

	protected BaseBulkEvent(BaseEvent[] events)
	{
		// Null becomes an empty array so that toString always has an array to print. A non-null
		// array is kept by reference, not copied.
		this.events = (events == null) ? new BaseEvent[0] : events;
	}

	/**
	 * @return true if the events were raised on the other server of a high availability pair
	 */
	public boolean isRemoteEvent()
	{
		return remoteEvent;
	}

	public void setRemoteEvent(boolean remoteEvent)
	{
		this.remoteEvent = remoteEvent;
	}

	@Override
	public String toString()
	{
		return super.toString() + Arrays.toString(events);
	}
}
