/*
 * Wraps an array of session overviews in a command result. The constructor swaps a null array for
 * an empty one, so getOverviews and isEmpty never see null.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.results.CmdResult;

/**
 * The overviews of a set of sessions, e.g. all sessions of the server.
 */
public class SessionList extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private final SessionOverview[] overviews;

	public SessionList(String msgKey, String[] inserts, SessionOverview[] overviews)
	{
		super(msgKey, inserts);
		this.overviews = (overviews == null) ? new SessionOverview[0] : overviews;
	}

	public SessionOverview[] getOverviews()
	{
		return overviews;
	}

	public boolean isEmpty()
	{
		return overviews.length == 0;
	}
}
