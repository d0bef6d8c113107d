/*
 * Names the box whose hardware events were lost so that its states can be queried again.
 */
package com.ibm.csm.common.hw.events;

/**
 * Hardware events of a storage system were lost, so its states have to be queried again.
 */
public class EventLostEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	private final String boxName;

	public EventLostEvent(String boxName)
	{
		this.boxName = boxName;
	}

	public String getBoxName()
	{
		return boxName;
	}

	@Override
	public String toString()
	{
		// Prints the simple class name followed by the box name.
		return getClass().getSimpleName() + "[" + boxName + "]";
	}
}
