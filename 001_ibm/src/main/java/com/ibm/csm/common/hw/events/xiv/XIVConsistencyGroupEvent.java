/*
 * Adds an XIV event type to the consistency group event and narrows the group getter to the XIV
 * group type by casting what the base class stored. The cast holds because the constructor accepts
 * only XIV groups. getXIVConsistencyGroup returns the same value under another name.
 */
package com.ibm.csm.common.hw.events.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;

/**
 * A consistency group, or the mirror of a consistency group, on an XIV system changed.
 */
public class XIVConsistencyGroupEvent extends ConsistencyGroupEvent
{
	private static final long serialVersionUID = 1L;

	/**
	 * What happened to the consistency group or to its mirror.
	 */
	public enum EventType
	{
		/**
		 * The values cover changes to the group itself and to its mirror. The rename subclass
		 * always uses RENAMED and also carries the old group.
		 */
		UNKNOWN, CREATED, DELETED, RENAMED, MEMBER_ADDED, MEMBER_DELETED, ACTIVATED, DEACTIVATED, SYNC_STARTED,
		SYNC_ENDED, RPO_OK, RPO_LAGGING, ROLES_TO_SLAVE, ROLES_TO_MASTER, REVERSE_ROLES_TO_MASTER, REVERSE_ROLES_TO_SLAVE,
		MIRROR_DELETED
	}

	private final EventType eventType;

	public XIVConsistencyGroupEvent(EventType eventType, XIVConsistencyGroup consistencyGroup)
	{
		super(consistencyGroup);
		this.eventType = eventType;
	}

	public EventType getConsistencyGroupEventType()
	{
		return eventType;
	}

	/**
	 * The covariant return lets callers read the XIV group without casting.
	 */
	@Override
	public XIVConsistencyGroup getConsistencyGroup()
	{
		return (XIVConsistencyGroup) super.getConsistencyGroup();
	}

	public XIVConsistencyGroup getXIVConsistencyGroup()
	{
		return getConsistencyGroup();
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + eventType + ", " + getConsistencyGroup() + "]";
	}
}
