/*
 * A snapshot group event of type PRIORITY_CHANGED that carries the deletion priority before and
 * after the change.
 */
package com.ibm.csm.common.hw.events.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;

/**
 * The deletion priority of a snapshot group changed.
 */
public class XIVSnapGroupPriorityChangedEvent extends XIVSnapGroupEvent
{
	private static final long serialVersionUID = 1L;

	/**
	 * Both values are kept so a receiver can compare them without any earlier state of its own.
	 */
	private final XIVDeletionPriority oldPriority;
	private final XIVDeletionPriority newPriority;

	public XIVSnapGroupPriorityChangedEvent(String boxSerial, String snapGroupName, XIVDeletionPriority oldPriority,
			XIVDeletionPriority newPriority)
	{
		super(EventType.PRIORITY_CHANGED, boxSerial, snapGroupName);
		this.oldPriority = oldPriority;
		this.newPriority = newPriority;
	}

	public XIVDeletionPriority getOldPriority()
	{
		return oldPriority;
	}

	public XIVDeletionPriority getNewPriority()
	{
		return newPriority;
	}
}
