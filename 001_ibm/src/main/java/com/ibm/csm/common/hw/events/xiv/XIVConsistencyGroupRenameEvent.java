/*
 * Fixes the event type to RENAMED and keeps the group as it was before the rename next to the
 * renamed group stored in the base class. getNewConsistencyGroupInfo reads the base group, so a
 * single event supplies both the old view and the new view.
 */
package com.ibm.csm.common.hw.events.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;

/**
 * A consistency group on an XIV system was renamed. The event carries the group under its new
 * name; the old one is kept beside it.
 */
public class XIVConsistencyGroupRenameEvent extends XIVConsistencyGroupEvent
{
	private static final long serialVersionUID = 1L;

	private final XIVConsistencyGroup oldConsistencyGroupInfo;

	public XIVConsistencyGroupRenameEvent(XIVConsistencyGroup oldConsistencyGroupInfo, XIVConsistencyGroup newConsistencyGroupInfo)
	{
		super(EventType.RENAMED, newConsistencyGroupInfo);
		this.oldConsistencyGroupInfo = oldConsistencyGroupInfo;
	}

	public XIVConsistencyGroup getOldConsistencyGroupInfo()
	{
		return oldConsistencyGroupInfo;
	}

	public XIVConsistencyGroup getNewConsistencyGroupInfo()
	{
		return getConsistencyGroup();
	}

	@Override
	public String toString()
	{
		// Prints the old and new groups joined by an arrow for logs.
		return "XIVConsistencyGroupRenameEvent[" + oldConsistencyGroupInfo + " -> " + getConsistencyGroup() + "]";
	}
}
