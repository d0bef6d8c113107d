/*
 * Base of every single hardware event. It stamps the creation time and provides a priority hook
 * that subclasses override per event.
 */
package com.ibm.csm.common.hw.events;

import java.io.Serializable;

/**
 * A single hardware event, as a hardware layer raises it. The element catalog event notifier
 * collects the single events of one class and posts them together as one bulk event.
 */
public abstract class BaseEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Set while the object is built, so the timestamp is the wall-clock construction time, not the
	 * time the event is posted.
	 */
	private final long timestamp = System.currentTimeMillis();

	/**
	 * @return the time the event was raised, in milliseconds
	 */
	public long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * @return true if the event is posted ahead of the normal events of its class
	 */
	public boolean isHighestPriorityEvent()
	{
		// By default an event has normal priority, and subclasses decide per event.
		return false;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[timestamp=" + timestamp + "]";
	}
}
