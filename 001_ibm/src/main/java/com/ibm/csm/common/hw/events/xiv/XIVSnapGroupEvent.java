/*
 * Base event for snapshot group changes: a change type, the serial of the XIV system and the group
 * name. All three are set once in the constructor and only read afterwards. Subclasses fix the
 * type and add their own data.
 */
package com.ibm.csm.common.hw.events.xiv;

import com.ibm.csm.common.hw.events.BaseEvent;

/**
 * A snapshot group on an XIV system changed.
 */
public class XIVSnapGroupEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	/**
	 * What happened to the snapshot group.
	 */
	public enum EventType
	{
		CREATED, DELETED, RENAMED, DISBANDED, DUPLICATED, LOCKED, UNLOCKED, RESTORED, OVERWRITTEN, PRIORITY_CHANGED
	}

	private final EventType type;
	private final String boxSerial;
	private final String snapGroupName;

	public XIVSnapGroupEvent(EventType type, String boxSerial, String snapGroupName)
	{
		this.type = type;
		this.boxSerial = boxSerial;
		this.snapGroupName = snapGroupName;
	}

	public EventType getType()
	{
		return type;
	}

	public String getBoxSerial()
	{
		return boxSerial;
	}

	public String getSnapGroupName()
	{
		return snapGroupName;
	}

	@Override
	public String toString()
	{
		// getClass gives the runtime subclass, so a rename prints as
		// XIVSnapGroupRenamedEvent[RENAMED, serial, name].
		return getClass().getSimpleName() + "[" + type + ", " + boxSerial + ", " + snapGroupName + "]";
	}
}
