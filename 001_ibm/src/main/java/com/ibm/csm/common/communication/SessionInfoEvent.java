/*
 * Carries a session's details and uses the session name as the additional filter.
 */
package com.ibm.csm.common.communication;

import com.ibm.csm.common.results.query.SessionInfo;

import java.util.Map;

/**
 * Posted when the details of a session changed. Its additional filter is the session name, so a
 * listener registers for the one session it shows.
 */
public class SessionInfoEvent extends CSMEvent
{
	private static final long serialVersionUID = 1L;

	private final SessionInfo sessionInfo;

	public SessionInfoEvent(SessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
		// A null SessionInfo leaves the filter null, so the key is the class name alone and only
		// unfiltered registrations match.
		setAdditionalFilter(sessionInfo == null ? null : sessionInfo.getSessionName());
	}

	public SessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	@Override
	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = super.buildJSONMap();
		// The details are nested under the session key as their own map, or as null when there are
		// none.
		map.put("session", sessionInfo == null ? null : sessionInfo.buildJSONMap());
		return map;
	}
}
