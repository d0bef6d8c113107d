/*
 * An event for a change in the membership of an XIV consistency group; it carries the affected
 * volume along with the event type and the group kept by XIVConsistencyGroupEvent.
 */
package com.ibm.csm.common.hw.base.xiv;

import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupEvent;

/**
 * A volume was added to or removed from a consistency group on an XIV system.
 */
public class XIVConsistencyGroupMemberChangedEvent extends XIVConsistencyGroupEvent
{
	private static final long serialVersionUID = 1L;

	private final XIVVolume volume;

	public XIVConsistencyGroupMemberChangedEvent(EventType eventType, XIVConsistencyGroup consistencyGroup, XIVVolume volume)
	{
		super(eventType, consistencyGroup);
		this.volume = volume;
	}

	public XIVVolume getVolume()
	{
		return volume;
	}

	@Override
	public String toString()
	{
		// The group and the volume appear in their own string forms.
		return "XIVConsistencyGroupMemberChangedEvent[" + getConsistencyGroupEventType() + ", " + getConsistencyGroup() + ", "
				+ volume + "]";
	}
}
