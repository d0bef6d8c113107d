/*
 * A snapshot group event of type CREATED that also carries the consistency group it was taken
 * from.
 */
package com.ibm.csm.common.hw.events.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;

/**
 * A snapshot group was created from a consistency group.
 */
public class XIVSnapGroupCreatedEvent extends XIVSnapGroupEvent
{
	private static final long serialVersionUID = 1L;

	private final XIVConsistencyGroup consistencyGroup;

	public XIVSnapGroupCreatedEvent(String boxSerial, String snapGroupName, XIVConsistencyGroup consistencyGroup)
	{
		// The type is fixed here, so receivers can switch on getType without checking the class.
		super(EventType.CREATED, boxSerial, snapGroupName);
		this.consistencyGroup = consistencyGroup;
	}

	public XIVConsistencyGroup getConsistencyGroup()
	{
		return consistencyGroup;
	}
}
