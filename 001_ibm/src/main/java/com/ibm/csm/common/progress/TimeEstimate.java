/*
 * Holds an immutable completion estimate. The long constructor sets a known time. The boolean
 * constructor sets no time, marked with Long.MAX_VALUE, and is either still calculating or, when
 * false, unknown. toString checks calculating first, then that marker, then formats the time.
 */
package com.ibm.csm.common.progress;

import java.io.Serializable;
import java.util.Date;

/**
 * When a copy is expected to complete: an absolute time in milliseconds, Long.MAX_VALUE when it
 * never completes at the current rate, or still being calculated while there is not enough data.
 */
public class TimeEstimate implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final long estimatedTimeOfCompletion;
	private final boolean calculating;

	public TimeEstimate(long estimatedTimeOfCompletion)
	{
		this.estimatedTimeOfCompletion = estimatedTimeOfCompletion;
		this.calculating = false;
	}

	/**
	 * @param calculating true when the estimate is not known yet
	 */
	public TimeEstimate(boolean calculating)
	{
		// Long.MAX_VALUE is the no-time marker, which toString reports as unknown when the
		// estimate is not calculating.
		this.estimatedTimeOfCompletion = Long.MAX_VALUE;
		this.calculating = calculating;
	}

	public long getEstimatedTimeOfCompletion()
	{
		return estimatedTimeOfCompletion;
	}

	public boolean isCalculating()
	{
		return calculating;
	}

	public String toString()
	{
		if (calculating)
			return "calculating";
		// An estimate passed in as Long.MAX_VALUE also prints as unknown. Other values are epoch
		// milliseconds, formatted by Date in the JVM's default time zone.
		if (estimatedTimeOfCompletion == Long.MAX_VALUE)
			return "unknown";
		return new Date(estimatedTimeOfCompletion).toString();
	}
}
