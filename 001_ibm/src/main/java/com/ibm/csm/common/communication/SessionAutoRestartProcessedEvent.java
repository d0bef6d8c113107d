/*
 * Reports an automatic restart with the session overview and the delay waited before it. The
 * deleted flag is always false here, because the one-argument superclass constructor sets it.
 */
package com.ibm.csm.common.communication;

import com.ibm.csm.common.results.query.SessionOverview;

/**
 * Posted when a session was restarted automatically after a suspend; carries the delay that was
 * waited before the restart.
 */
public class SessionAutoRestartProcessedEvent extends SessionOverviewEvent
{
	private static final long serialVersionUID = 1L;

	private final int delaytime;

	public SessionAutoRestartProcessedEvent(SessionOverview sessionOverview, int delaytime)
	{
		super(sessionOverview);
		this.delaytime = delaytime;
	}

	public int getDelaytime()
	{
		return delaytime;
	}
}
