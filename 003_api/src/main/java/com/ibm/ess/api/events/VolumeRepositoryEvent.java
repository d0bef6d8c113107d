package com.ibm.ess.api.events;

import com.ibm.ess.api.config.ext.EssInfo;

/**
 * Repository Event is created when an Extent Pool's repository meets or approaches certain thresholds
 *
 */
public final class VolumeRepositoryEvent extends Event
{

	/**
	 * Repositories passed an extremely low usage threshold
	 */
	public static final int EVENT_SUBTYPE_REPOSITORY_FULL = 1;

	/**
	 * Repositories passed a low usage threshold but above an extremely low threshold
	 */
	public static final int EVENT_SUBTYPE_REPOSITORY_ALMOST_FULL = 2;

	/**
	 * Event Unknown
	 */
	public static final int EVENT_SUBTYPE_REPOSITORY_UNKNOWN = -1;

	private final EssInfo ess;
	private final int extentPoolNumber;
	/**
	 * Stored as passed, with no check that it lies between 0 and 100.
	 */
	private final int percentFull;

	public VolumeRepositoryEvent(int eventSubtype,
		EssInfo ess,
		int extentPoolNumber,
		int percentFull)
	{
		// Type 69 with empty event data. eventSubtype is passed through unchecked, so callers
		// supply one of the EVENT_SUBTYPE_ constants.
		super(69, eventSubtype, new byte[]{});
		this.ess = ess;
		this.extentPoolNumber = extentPoolNumber;
		this.percentFull = percentFull;
	}

	@Override
	public String getEventName()
	{
		return "VolumeRepositoryEvent";
	}

	public final EssInfo getEss()
	{
		return ess;
	}

	/**
	 * The getExtentPoolNumber method returns the extent pool ID within the ess
	 * @return The extent pool number on the ess
	 */
	public final int getExtentPoolNumber()
	{
		return extentPoolNumber;
	}

	/**
	 * The getPercentFull method returns the percent full
	 * @return The getPercentFull method returns the percent full
	 */
	public final int getPercentFull()
	{
		return percentFull;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ess.api.events.Event#specificToString()
	 */
	@Override
	protected String specificToString()
	{
		// ess must be non-null, because toString is called on it.
		return new StringBuffer("ess=").append(ess.toString()).append(";")
			.append("extentPoolNum=").append(extentPoolNumber)
			.toString();
	}

}
