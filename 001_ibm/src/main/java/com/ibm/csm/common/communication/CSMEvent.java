/*
 * Base class of posted events. Each event gets a number from a per-JVM counter and its creation
 * time when it is constructed, and subclasses may set an additional filter. getEventFilter
 * combines the class and the filter through buildEventFilterKey, and buildJSONMap supplies the
 * base values that subclasses extend.
 */
package com.ibm.csm.common.communication;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An event the server posts through its event service. Listeners register for an event class and
 * an optional additional filter (for example a session name); an event reaches the listeners whose
 * filter key equals its own, built from its class and its additional filter.
 */
public abstract class CSMEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final AtomicLong NEXT_EVENT_NUMBER = new AtomicLong(1);

	private final long eventNumber = NEXT_EVENT_NUMBER.getAndIncrement();
	private final Date createdTime = new Date();
	private String additionalFilter = null;

	/** @return the filter key of an event class with an additional filter, which may be null */
	public static String buildEventFilterKey(Class<? extends CSMEvent> eventClass, String additionalFilter)
	{
		// For example, a SessionInfoEvent with filter S1 gives its full class name followed by
		// :S1, while with no filter it gives the class name alone, so the two keys differ.
		return (additionalFilter == null) ? eventClass.getName() : eventClass.getName() + ':' + additionalFilter;
	}

	/** @return the filter key of this event */
	public String getEventFilter()
	{
		// The key is built from the runtime class, so an event of a subclass has a different key
		// from its superclass.
		return buildEventFilterKey(getClass(), additionalFilter);
	}

	protected void setAdditionalFilter(String additionalFilter)
	{
		this.additionalFilter = additionalFilter;
	}

	public String getAdditionalFilter()
	{
		return additionalFilter;
	}

	/** @return the number of the event, in the order the events of this server were created */
	public long getEventNumber()
	{
		return eventNumber;
	}

	public Date getCreatedTime()
	{
		return createdTime;
	}

	public Date getCreatedDate()
	{
		return createdTime;
	}

	/** @return the event as the REST listeners send it; subclasses add their own values */
	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", getClass().getSimpleName());
		map.put("eventnumber", eventNumber);
		// The time goes out as milliseconds since the epoch. The filter entry appears only when a
		// filter is set.
		map.put("createdtime", createdTime.getTime());
		if (additionalFilter != null) {
			map.put("filter", additionalFilter);
		}
		return map;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "#" + eventNumber + "(" + additionalFilter + ")";
	}
}
