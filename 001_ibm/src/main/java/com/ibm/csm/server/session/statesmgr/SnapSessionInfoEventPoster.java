/*
 * Hands a snapshot state manager to the generic session info event poster and adds no behaviour of
 * its own.
 */
package com.ibm.csm.server.session.statesmgr;

/**
 * Posts the session info events of a snapshot session; the info comes from the snapshot state
 * manager's own builder.
 */
public class SnapSessionInfoEventPoster extends StateMgrSessionInfoEventPoster
{
	public SnapSessionInfoEventPoster(SnapSessionStateMgr stateMgr)
	{
		super(stateMgr);
	}
}
