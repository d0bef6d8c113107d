package com.ibm.csm.server.session.statesmgr;

/**
 * Builds the session info of a snapshot session. A snapshot session has the same session data as
 * the others; its snapshot groups are asked for separately (SessionMgr.getSnapshotInfo).
 */
public class SnapSessionInfoBuilder extends SessionInfoBuilder
{
	public SnapSessionInfoBuilder(SnapSessionStateMgr stateMgr)
	{
		super(stateMgr);
	}
}
