/*
 * Extends the base session info with the session's snapshot groups by wrapping the base result in
 * a SessionSnapGroupsInfo.
 */
package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionSnapGroupsInfo;
import com.ibm.csm.server.log.Log;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builds the session info of a snapshot session: the session data of the others together with the
 * snapshot groups of the session.
 */
public class SnapSessionInfoBuilder extends SessionInfoBuilder
{
	public SnapSessionInfoBuilder(SnapSessionStateMgr stateMgr)
	{
		super(stateMgr);
	}

	@Override
	public SessionInfo buildSessionInfo()
	{
		// Starts empty, so a failing group lookup still yields an info object, with no groups.
		Collection<XIVSnapGroup> groups = new ArrayList<XIVSnapGroup>();
		try {
			// The cast holds because the constructor only accepts a SnapSessionStateMgr.
			groups = ((SnapSessionStateMgr) stateMgr).getSnapGroups();
		} catch (Exception e) {
			Log.exception(this, "buildSessionInfo", e);
		}
		return new SessionSnapGroupsInfo(super.buildSessionInfo(), groups);
	}
}
