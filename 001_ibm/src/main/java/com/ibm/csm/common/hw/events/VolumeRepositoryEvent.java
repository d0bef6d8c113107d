/*
 * Carries one repository event for an extent pool: the event type, the ESS element ID of the box,
 * the pool number and how full the repository is. Every value is fixed at construction.
 */
package com.ibm.csm.common.hw.events;

/**
 * The space efficient repository of an extent pool was deleted (event type 1) or reached its
 * limit (event type 2).
 */
public class VolumeRepositoryEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only types 1 and 2 are described, and any other value is stored without a check.
	 */
	private final int eventType;
	private final String essElementID;
	private final int extentPoolNumber;
	/**
	 * Stored as given, without a range check.
	 */
	private final int percentFull;

	public VolumeRepositoryEvent(int eventType, String essElementID, int extentPoolNumber, int percentFull)
	{
		this.eventType = eventType;
		this.essElementID = essElementID;
		this.extentPoolNumber = extentPoolNumber;
		this.percentFull = percentFull;
	}

	public int getEventType()
	{
		return eventType;
	}

	public String getEssElementID()
	{
		return essElementID;
	}

	public int getExtentPoolNumber()
	{
		return extentPoolNumber;
	}

	public int getPercentFull()
	{
		return percentFull;
	}

	@Override
	public String toString()
	{
		// Prints all four values so that a log line identifies the box, the pool and the fill
		// level.
		return "VolumeRepositoryEvent[type=" + eventType + ", ess=" + essElementID + ", extentPool=" + extentPoolNumber
				+ ", percentFull=" + percentFull + "]";
	}
}
