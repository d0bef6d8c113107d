/*
 * Holds the Global Mirror master states of one logical subsystem as a list of immutable
 * per-session records. A query adds the records one by one, and callers then look one up by
 * session number. A record carries the copy state and a data-not-accessible flag and, in its long
 * form, the timing limits, the number of groups formed and the last formation time.
 */
package com.ibm.csm.common.hw.results.ess;

import com.ibm.csm.common.hw.results.CommandResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of the Global Mirror masters on an ESS/DS8000 logical subsystem, one entry per
 * session.
 */
public class QueryAsyncPPRCStatusResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * The state of one Global Mirror master session.
	 */
	public static class AsyncMasterInformation implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final int sessionID;
		private final int asyncPeerToPeerRemoteCopyState;
		private final boolean dataNotAccessible;
		/** the times in seconds; the formation time of the last consistency group in seconds since 1970, 0 when none */
		private final int consistencyGroupIntervalTime;
		private final int maxCoordTime;
		private final int maxCGDrainTime;
		private final int consistencyGroupsFormed;
		private final long formationTimeForLastSuccessfulCG;

		public AsyncMasterInformation(int sessionID, int asyncPeerToPeerRemoteCopyState, boolean dataNotAccessible)
		{
			// This short form is for sessions reported without timing data; all five timing and
			// count values are 0.
			this(sessionID, asyncPeerToPeerRemoteCopyState, dataNotAccessible, 0, 0, 0, 0, 0);
		}

		public AsyncMasterInformation(int sessionID, int asyncPeerToPeerRemoteCopyState, boolean dataNotAccessible,
				int consistencyGroupIntervalTime, int maxCoordTime, int maxCGDrainTime, int consistencyGroupsFormed,
				long formationTimeForLastSuccessfulCG)
		{
			this.sessionID = sessionID;
			this.asyncPeerToPeerRemoteCopyState = asyncPeerToPeerRemoteCopyState;
			this.dataNotAccessible = dataNotAccessible;
			this.consistencyGroupIntervalTime = consistencyGroupIntervalTime;
			this.maxCoordTime = maxCoordTime;
			this.maxCGDrainTime = maxCGDrainTime;
			this.consistencyGroupsFormed = consistencyGroupsFormed;
			this.formationTimeForLastSuccessfulCG = formationTimeForLastSuccessfulCG;
		}

		public int getSessionID()
		{
			return sessionID;
		}

		public int getAsyncPeerToPeerRemoteCopyState()
		{
			return asyncPeerToPeerRemoteCopyState;
		}

		public boolean isDataNotAccessible()
		{
			return dataNotAccessible;
		}

		public int getConsistencyGroupIntervalTime()
		{
			return consistencyGroupIntervalTime;
		}

		public int getMaxCoordTime()
		{
			return maxCoordTime;
		}

		public int getMaxCGDrainTime()
		{
			return maxCGDrainTime;
		}

		public int getConsistencyGroupsFormed()
		{
			return consistencyGroupsFormed;
		}

		public long getFormationTimeForLastSuccessfulCG()
		{
			return formationTimeForLastSuccessfulCG;
		}

		public String toString()
		{
			// Only the session, state and flag are printed; the timing values are left out.
			return "session=" + sessionID + " state=" + asyncPeerToPeerRemoteCopyState
					+ " dataNotAccessible=" + dataNotAccessible;
		}
	}

	/**
	 * The list keeps the order in which records were added and accepts duplicates and nulls.
	 */
	private List<AsyncMasterInformation> masterInformation = new ArrayList<AsyncMasterInformation>();

	public QueryAsyncPPRCStatusResult()
	{
		super();
	}

	public QueryAsyncPPRCStatusResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public void addMasterInformation(AsyncMasterInformation info)
	{
		// The record is appended without checking whether a record for the same session is already
		// present.
		masterInformation.add(info);
	}

	/**
	 * @return the master information of the given session, or null when the query holds none
	 */
	public AsyncMasterInformation getMasterInformation(int sessionID)
	{
		// This is a linear scan in insertion order, so when two records share a session number the
		// one added first is returned. A null record in the list would throw here.
		for (AsyncMasterInformation info : masterInformation)
			if (info.getSessionID() == sessionID)
				return info;
		return null;
	}
}
