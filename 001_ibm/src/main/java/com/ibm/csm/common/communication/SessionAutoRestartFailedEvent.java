/*
 * Reports a failed automatic restart with the session's overview. Because it is its own class, its
 * filter key is distinct from SessionOverviewEvent's.
 */
package com.ibm.csm.common.communication;

import com.ibm.csm.common.results.query.SessionOverview;

/**
 * Posted when the automatic restart of a suspended session failed.
 */
public class SessionAutoRestartFailedEvent extends SessionOverviewEvent
{
	private static final long serialVersionUID = 1L;

	public SessionAutoRestartFailedEvent(SessionOverview sessionOverview)
	{
		super(sessionOverview);
	}
}
