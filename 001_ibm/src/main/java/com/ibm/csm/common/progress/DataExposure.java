/*
 * Measures how old the last successful consistency group is and formats that age. Values come
 * either from a master status query or directly from a subclass. Exposure is stored in
 * milliseconds with -1 meaning unknown, and every accessor checks that sign before converting. The
 * public constructor reads the clock once and uses that instant both as the query argument and as
 * now.
 */
package com.ibm.csm.common.progress;

import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResultDetailed;

import java.util.concurrent.TimeUnit;

/**
 * The data exposure of a Global Mirror session: how far the last consistency group formed lies
 * behind now, and the consistency group interval. Exposure is not a percentage.
 */
public class DataExposure extends Progress
{
	private static final long serialVersionUID = 1L;

	/** exposure in milliseconds, -1 when unknown */
	private final long exposureTime;
	/** consistency group interval in seconds */
	private final int queryTimeInterval;

	public DataExposure(QueryAsyncMasterStatusResultDetailed masterStatus)
	{
		long now = System.currentTimeMillis();
		long lastCG = masterStatus.getCurrentTimeLastSuccessfulCG(Long.valueOf(now));
		// The code treats the last group time as seconds, hence the multiplication by 1000. For
		// example, now = 1,000,000,000 ms and lastCG = 999,990 give 10,000 ms. A non-positive
		// formation time gives -1 (unknown), and a group time later than now clamps to 0.
		this.exposureTime = (masterStatus.getFormationTimeForLastSuccessfulCG() <= 0) ? -1 : Math.max(0, now - lastCG * 1000);
		this.queryTimeInterval = masterStatus.getConsistencyGroupIntervalTime();
	}

	/**
	 * Takes values computed elsewhere. Pass -1 as exposureTime for unknown so that the accessors
	 * keep their meaning.
	 */
	protected DataExposure(int queryTimeInterval, long exposureTime)
	{
		this.queryTimeInterval = queryTimeInterval;
		this.exposureTime = exposureTime;
	}

	public long getExposureTimeInMillis()
	{
		return exposureTime;
	}

	/** @return the exposure in the given unit, -1 when unknown */
	public long exposureTime(TimeUnit unit)
	{
		// TimeUnit.convert truncates, so 1,500 ms in SECONDS gives 1.
		return exposureTime < 0 ? -1 : unit.convert(exposureTime, TimeUnit.MILLISECONDS);
	}

	public int getQueryTimeInterval()
	{
		return queryTimeInterval;
	}

	/**
	 * @return the exposure as hours:minutes:seconds, or "n/a" when unknown
	 */
	public String exposureTimeAsString()
	{
		if (exposureTime < 0)
			return "n/a";
		// 3,725,000 ms is 3,725 s and prints as 01:02:05. Hours do not wrap, so 100 hours prints
		// as 100:00:00.
		long seconds = exposureTime / 1000;
		return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	public int getPercentComplete()
	{
		// Returns -1 when the exposure is unknown and 100 otherwise, so the real measure is the
		// exposure time, not this percentage.
		return exposureTime < 0 ? -1 : 100;
	}

	public String toString()
	{
		return getClass().getSimpleName() + "[exposure=" + exposureTimeAsString() + ", interval=" + queryTimeInterval + "]";
	}
}
