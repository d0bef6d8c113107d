/*
 * Holds one snapshot of a Global Mirror master's status as plain fields. These cover its identity
 * (session, storage system name, logical subsystem, SSID), state and fatal reason codes, timing
 * limits, recovery point and clocks, and both per-interval and total counts of consistency groups.
 * A query fills the fields through the setters, and nothing here checks or converts the values.
 * The only derived value is the success percentage, taken from the two total counters. The
 * detailed subclass adds construction from identity, a clock conversion and copying.
 */
package com.ibm.csm.common.hw.results.ess;

import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The state of a Global Mirror master on an ESS/DS8000 storage system: its session, consistency group formation and recovery point.
 */
public class QueryAsyncMasterStatusResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * This field and the next three identify the master. The detailed subclass sets them in its
	 * constructor before any query data arrives.
	 */
	private int sessionNumber;
	private String masterEssName;
	private int masterLss;
	private int masterSsid;
	/**
	 * State and reason codes are kept as the raw numbers that were supplied; nothing in this class
	 * interprets them.
	 */
	private int asyncPPRCState;
	private int fatalReasonCode;
	private int consistencyGroupIntervalTime;
	private int maxCGDrainTime;
	private int maxCoordTime;
	private long currentRPO;
	/** the current time in milliseconds, the formation time of the last successful group in seconds since 1970 */
	private long currentTime;
	private long formationTimeForLastSuccessfulCG;
	private int numberOfSuccessfulCGs;
	/**
	 * These per-interval counters are not used by getSuccessfulPercentage, which reads only the
	 * two total counters below.
	 */
	private int numberOfUnsuccessfulCGs;
	private int numberOfUnsuccessfulAttempts;
	/**
	 * Both totals are ints and are added as longs in getSuccessfulPercentage.
	 */
	private int totalNumberOfSuccessfulConsistencyGroups;
	private int totalNumberOfUnsuccessfulConsistencyGroups;
	private int queryTimeIntervalSecs;
	/**
	 * The string is kept exactly as supplied; this class never parses it.
	 */
	private String subordinateArrayString;

	public QueryAsyncMasterStatusResult()
	{
		super();
	}

	public QueryAsyncMasterStatusResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public int getSessionNumber()
	{
		return sessionNumber;
	}

	public void setSessionNumber(int sessionNumber)
	{
		this.sessionNumber = sessionNumber;
	}

	public String getMasterEssName()
	{
		return masterEssName;
	}

	public void setMasterEssName(String masterEssName)
	{
		this.masterEssName = masterEssName;
	}

	public int getMasterLss()
	{
		return masterLss;
	}

	public void setMasterLss(int masterLss)
	{
		this.masterLss = masterLss;
	}

	public int getMasterSsid()
	{
		return masterSsid;
	}

	public void setMasterSsid(int masterSsid)
	{
		this.masterSsid = masterSsid;
	}

	public int getAsyncPPRCState()
	{
		return asyncPPRCState;
	}

	public void setAsyncPPRCState(int asyncPPRCState)
	{
		this.asyncPPRCState = asyncPPRCState;
	}

	public int getFatalReasonCode()
	{
		return fatalReasonCode;
	}

	public void setFatalReasonCode(int fatalReasonCode)
	{
		this.fatalReasonCode = fatalReasonCode;
	}

	public int getConsistencyGroupIntervalTime()
	{
		return consistencyGroupIntervalTime;
	}

	public void setConsistencyGroupIntervalTime(int consistencyGroupIntervalTime)
	{
		this.consistencyGroupIntervalTime = consistencyGroupIntervalTime;
	}

	public int getMaxCGDrainTime()
	{
		return maxCGDrainTime;
	}

	public void setMaxCGDrainTime(int maxCGDrainTime)
	{
		this.maxCGDrainTime = maxCGDrainTime;
	}

	public int getMaxCoordTime()
	{
		return maxCoordTime;
	}

	public void setMaxCoordTime(int maxCoordTime)
	{
		this.maxCoordTime = maxCoordTime;
	}

	public long getCurrentRPO()
	{
		return currentRPO;
	}

	public void setCurrentRPO(long currentRPO)
	{
		this.currentRPO = currentRPO;
	}

	public long getCurrentTime()
	{
		return currentTime;
	}

	/**
	 * The value must be on the same millisecond clock as the reference time that
	 * QueryAsyncMasterStatusResultDetailed subtracts it from before dividing by 1000.
	 */
	public void setCurrentTime(long currentTime)
	{
		this.currentTime = currentTime;
	}

	public long getFormationTimeForLastSuccessfulCG()
	{
		return formationTimeForLastSuccessfulCG;
	}

	/**
	 * The value must be in seconds since 1970, because the detailed subclass adds an offset in
	 * whole seconds to it.
	 */
	public void setFormationTimeForLastSuccessfulCG(long formationTimeForLastSuccessfulCG)
	{
		this.formationTimeForLastSuccessfulCG = formationTimeForLastSuccessfulCG;
	}

	public int getNumberOfSuccessfulCGs()
	{
		return numberOfSuccessfulCGs;
	}

	public void setNumberOfSuccessfulCGs(int numberOfSuccessfulCGs)
	{
		this.numberOfSuccessfulCGs = numberOfSuccessfulCGs;
	}

	public int getNumberOfUnsuccessfulCGs()
	{
		return numberOfUnsuccessfulCGs;
	}

	public void setNumberOfUnsuccessfulCGs(int numberOfUnsuccessfulCGs)
	{
		this.numberOfUnsuccessfulCGs = numberOfUnsuccessfulCGs;
	}

	public int getNumberOfUnsuccessfulAttempts()
	{
		return numberOfUnsuccessfulAttempts;
	}

	public void setNumberOfUnsuccessfulAttempts(int numberOfUnsuccessfulAttempts)
	{
		this.numberOfUnsuccessfulAttempts = numberOfUnsuccessfulAttempts;
	}

	public int getTotalNumberOfSuccessfulConsistencyGroups()
	{
		return totalNumberOfSuccessfulConsistencyGroups;
	}

	public void setTotalNumberOfSuccessfulConsistencyGroups(int totalNumberOfSuccessfulConsistencyGroups)
	{
		this.totalNumberOfSuccessfulConsistencyGroups = totalNumberOfSuccessfulConsistencyGroups;
	}

	public int getTotalNumberOfUnsuccessfulConsistencyGroups()
	{
		return totalNumberOfUnsuccessfulConsistencyGroups;
	}

	public void setTotalNumberOfUnsuccessfulConsistencyGroups(int totalNumberOfUnsuccessfulConsistencyGroups)
	{
		this.totalNumberOfUnsuccessfulConsistencyGroups = totalNumberOfUnsuccessfulConsistencyGroups;
	}

	public int getQueryTimeIntervalSecs()
	{
		return queryTimeIntervalSecs;
	}

	public void setQueryTimeIntervalSecs(int queryTimeIntervalSecs)
	{
		this.queryTimeIntervalSecs = queryTimeIntervalSecs;
	}

	public String getSubordinateArrayString()
	{
		return subordinateArrayString;
	}

	public void setSubordinateArrayString(String subordinateArrayString)
	{
		this.subordinateArrayString = subordinateArrayString;
	}

	/**
	 * @return the share in percent of the consistency groups formed successfully, of all tried;
	 *         100 when none was tried yet
	 */
	public double getSuccessfulPercentage()
	{
		// The sum is taken as a long, so two counts near Integer.MAX_VALUE cannot wrap to a
		// negative or zero total. For example, 2,000,000,000 + 500,000,000 stays 2,500,000,000.
		long all = (long) totalNumberOfSuccessfulConsistencyGroups + totalNumberOfUnsuccessfulConsistencyGroups;
		// When no group has been tried, the method returns 100 instead of dividing by zero, which
		// would give NaN.
		if (all == 0)
			return 100.0;
		// For example, 3 successful and 1 failed give 3 * 100.0 / 4 = 75.0. The 100.0 makes the
		// division floating point, so 1 of 3 gives 33.33… rather than 33.
		return totalNumberOfSuccessfulConsistencyGroups * 100.0 / all;
	}
}
