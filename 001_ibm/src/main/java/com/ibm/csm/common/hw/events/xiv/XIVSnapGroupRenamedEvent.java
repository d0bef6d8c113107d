/*
 * A snapshot group event of type RENAMED that also carries the group's new name.
 */
package com.ibm.csm.common.hw.events.xiv;

/**
 * A snapshot group was renamed; the event is named by the old name.
 */
public class XIVSnapGroupRenamedEvent extends XIVSnapGroupEvent
{
	private static final long serialVersionUID = 1L;

	private final String newSnapGroupName;

	public XIVSnapGroupRenamedEvent(String boxSerial, String snapGroupName, String newSnapGroupName)
	{
		super(EventType.RENAMED, boxSerial, snapGroupName);
		// The new name is kept apart from the inherited name.
		this.newSnapGroupName = newSnapGroupName;
	}

	public String getNewSnapGroupName()
	{
		return newSnapGroupName;
	}
}
