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

		public AsyncMasterInformation(int sessionID, int asyncPeerToPeerRemoteCopyState, boolean dataNotAccessible)
		{
			this.sessionID = sessionID;
			this.asyncPeerToPeerRemoteCopyState = asyncPeerToPeerRemoteCopyState;
			this.dataNotAccessible = dataNotAccessible;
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

		public String toString()
		{
			return "session=" + sessionID + " state=" + asyncPeerToPeerRemoteCopyState
					+ " dataNotAccessible=" + dataNotAccessible;
		}
	}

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
		masterInformation.add(info);
	}

	/**
	 * @return the master information of the given session, or null when the query holds none
	 */
	public AsyncMasterInformation getMasterInformation(int sessionID)
	{
		for (AsyncMasterInformation info : masterInformation)
			if (info.getSessionID() == sessionID)
				return info;
		return null;
	}
}
