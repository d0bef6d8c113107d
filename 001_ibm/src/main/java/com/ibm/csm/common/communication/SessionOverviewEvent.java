/*
 * Carries a session's overview and whether the session was deleted. It sets no additional filter,
 * so listeners for this class receive the events of every session.
 */
package com.ibm.csm.common.communication;

import com.ibm.csm.common.results.query.SessionOverview;

import java.util.Map;

/**
 * Posted when the overview of a session (state, status, copy set count ...) changed, or when the
 * session was deleted.
 */
public class SessionOverviewEvent extends CSMEvent
{
	private static final long serialVersionUID = 1L;

	private final SessionOverview sessionOverview;
	private final boolean deleted;

	public SessionOverviewEvent(SessionOverview sessionOverview)
	{
		this(sessionOverview, false);
	}

	/** @param deleted true when the overview is the last one of a session that was deleted */
	public SessionOverviewEvent(SessionOverview sessionOverview, boolean deleted)
	{
		this.sessionOverview = sessionOverview;
		this.deleted = deleted;
	}

	public SessionOverview getSessionOverview()
	{
		return sessionOverview;
	}

	public boolean isDeleted()
	{
		return deleted;
	}

	@Override
	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = super.buildJSONMap();
		// The overview is nested under the session key as its own map. The deleted entry is always
		// present, and it is false unless the two-argument constructor set it.
		map.put("session", sessionOverview == null ? null : sessionOverview.buildJSONMap());
		map.put("deleted", deleted);
		return map;
	}
}
