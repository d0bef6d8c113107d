/*
 * Status of one polled Global Mirror master. It is created with the master's identity already set,
 * and the query fills in the rest. It can move the last formation time onto a caller's clock. It
 * can also be copied, so a stored status stays unchanged while a fresh one is filled.
 */
package com.ibm.csm.common.hw.results.ess;

/**
 * The state of a Global Mirror master, for the master the server polls: it is created for the
 * master's session, storage system, logical subsystem and SSID and filled by the query.
 */
public class QueryAsyncMasterStatusResultDetailed extends QueryAsyncMasterStatusResult implements Cloneable
{
	private static final long serialVersionUID = 1L;

	public QueryAsyncMasterStatusResultDetailed()
	{
		super();
	}

	public QueryAsyncMasterStatusResultDetailed(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public QueryAsyncMasterStatusResultDetailed(int sessionNumber, String masterEssName, int masterLss, int masterSsid)
	{
		// A status built from identity starts with the success key; a later query may replace the
		// key.
		super("IWNH1000I", new String[0]);
		setSessionNumber(sessionNumber);
		setMasterEssName(masterEssName);
		setMasterLss(masterLss);
		setMasterSsid(masterSsid);
	}

	/**
	 * The time (seconds since 1970) of the last successful consistency group on the given clock
	 * (milliseconds): the time the formation lies back from the storage system's current time,
	 * taken back from the reference time. Without a reference time the storage system's clock is used.
	 */
	public long getCurrentTimeLastSuccessfulCG(Long referenceTime)
	{
		if (referenceTime == null)
			return getFormationTimeForLastSuccessfulCG();
		// For example, with a formation time of 1,000 s, a storage clock of 5,000,000 ms and a
		// reference of 5,060,000 ms, the result is 1,000 + 60,000 / 1000 = 1,060. Integer division
		// drops any sub-second remainder.
		return getFormationTimeForLastSuccessfulCG() + (referenceTime.longValue() - getCurrentTime()) / 1000;
	}

	/**
	 * @return a copy of this status, whose fields can be set without changing this one
	 */
	@Override
	public QueryAsyncMasterStatusResultDetailed clone()
	{
		try
		{
			// Object.clone copies field by field. The fields of this class are primitives and
			// strings, but arrays inherited from CommandResult, such as theResults, are shared
			// with the copy.
			return (QueryAsyncMasterStatusResultDetailed) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// This cannot happen, because the class implements Cloneable. The exception is wrapped
			// so that callers need not handle a checked exception.
			throw new IllegalStateException(e);
		}
	}
}
