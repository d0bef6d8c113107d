/*
 * Carries one copy relationship state change with its event type and subtype, a priority test, and
 * a synchronized countdown of the pairs the event is processed for. The count starts unset at -1.
 * The session code sets it once the pairs are counted, and each processed pair decrements it until
 * isProcessingComplete reports true at 0. All three count methods lock the same object, so a count
 * being set is never seen half-applied by a concurrent decrement.
 */
package com.ibm.csm.common.hw.events;

import com.ibm.csm.common.hw.base.Relationship;

/**
 * A copy relationship changed its state. The event type tells where the change was seen: 1 on
 * the source volume, 2 on the target volume, 3 by a poller or a query. The session code counts
 * the pairs the event is queued for; the event is processed once that count is down to 0.
 */
public class PairStateChangeEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	private final int eventType;
	private final int subType;
	private final Relationship<?, ?> currentRelationship;
	/** -1 until the session code has counted the pairs of the event */
	private int processCount = -1;

	public PairStateChangeEvent(int eventType, Relationship<?, ?> currentRelationship)
	{
		// The subtype defaults to 0.
		this(eventType, currentRelationship, 0);
	}

	public PairStateChangeEvent(int eventType, Relationship<?, ?> currentRelationship, int subType)
	{
		this.eventType = eventType;
		this.currentRelationship = currentRelationship;
		this.subType = subType;
	}

	public Relationship<?, ?> getCurrentRelationship()
	{
		return currentRelationship;
	}

	public int getEventType()
	{
		return eventType;
	}

	public boolean isEventType(int type)
	{
		return eventType == type;
	}

	public int getSubType()
	{
		return subType;
	}

	/**
	 * A suspension is posted first: the sessions have to freeze their pairs at once.
	 */
	@Override
	public boolean isHighestPriorityEvent()
	{
		// A null relationship is never high priority.
		return currentRelationship != null && currentRelationship.isPairState("SUSPENDED");
	}

	public synchronized void setProcessCount(int processCount)
	{
		this.processCount = processCount;
	}

	/**
	 * @return the count of pairs still to process
	 */
	public synchronized int decrementProcessCount()
	{
		// The count never drops below 0, so a call at 0 returns 0. A call while the count is still
		// -1 leaves it at -1. For example, after setting 2, the first call returns 1 and the
		// second returns 0.
		if (processCount > 0)
		{
			processCount--;
		}
		return processCount;
	}

	/**
	 * @return true once every pair the event was queued for is processed
	 */
	public synchronized boolean isProcessingComplete()
	{
		// False while the count is -1, so an event whose pairs were never counted never reports
		// complete.
		return processCount == 0;
	}

	@Override
	public String toString()
	{
		return "PairStateChangeEvent[type=" + eventType + ", subType=" + subType + ", " + currentRelationship + "]";
	}
}
