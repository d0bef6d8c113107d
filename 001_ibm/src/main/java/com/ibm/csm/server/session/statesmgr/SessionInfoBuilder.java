/*
 * Each build reads the state manager's session data once. It copies that data, together with the
 * name, copy rules, sites, transition flag and available commands, into a new result object. The
 * detailed info also carries the sequences and the session attributes; the overview carries
 * neither. Both results get the production role twice: once cut at the '*' and once as stored.
 */
package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionOverview;

import java.util.Set;

/**
 * Builds the session info and the session overview of a state manager from its session data,
 * sequences, sites and available commands. The stored production role carries the mode after a
 * '*' (for example "H1*B"); the plain role is the part before it.
 */
public class SessionInfoBuilder
{
	/** The image number of a real session; the command checkers build images of other states. */
	private static final int REAL_SESSION_IMAGE = 0;

	/**
	 * Protected so that subclasses can reach their own kind of state manager, as the snapshot
	 * builder does by casting.
	 */
	protected final StateMgr stateMgr;

	public SessionInfoBuilder(StateMgr stateMgr)
	{
		this.stateMgr = stateMgr;
	}

	public SessionInfo buildSessionInfo()
	{
		ISessionData data = stateMgr.getSessionData();
		SessionInfo info = new SessionInfo(stateMgr.getSessionName(), stateMgr.getCopyRules(), data.getState(),
				data.getStatus(), data.getDescription(), data.isRecoverable(), data.isShadowing(), data.isErrorFound(),
				data.getCopySetCount(), stateMgr.getSequences(), data.getHardwareTypes(), getProductionRole(data),
				getPractice(), data.getGroup(), getDisconnectedBoxes(), stateMgr.getSessionSites(), REAL_SESSION_IMAGE,
				data.getProductionRole(), stateMgr.isTransitioning(), stateMgr.getAvailableCommands(),
				data.getHyperswapStatus());
		// Attributes are set after construction; the overview has no such step.
		info.setAttributes(stateMgr.getSessionAttributes());
		return info;
	}

	public SessionOverview buildSessionOverview()
	{
		ISessionData data = stateMgr.getSessionData();
		return new SessionOverview(stateMgr.getSessionName(), stateMgr.getCopyRules(), data.getState(),
				data.getStatus(), data.getDescription(), data.isRecoverable(), data.isShadowing(), data.isErrorFound(),
				data.getCopySetCount(), data.getHardwareTypes(), getProductionRole(data), getPractice(), data.getGroup(),
				getDisconnectedBoxes(), stateMgr.getSessionSites(), data.getProductionRole(), stateMgr.isTransitioning(),
				stateMgr.getAvailableCommands(), data.getHyperswapStatus());
	}

	private static String getProductionRole(ISessionData data)
	{
		String role = data.getProductionRole();
		if (role == null)
			return null;
		int mode = role.indexOf('*');
		// Example: "H1*B" gives "H1", a role with no '*' comes back whole, and "*B" gives an empty
		// string.
		return mode < 0 ? role : role.substring(0, mode);
	}

	/** 1 when the session's copy rules are of a practice type, else 0. */
	private int getPractice()
	{
		// Missing copy rules or a missing name count as not practice.
		String type = stateMgr.getCopyRules() == null ? null : stateMgr.getCopyRules().getName();
		// The match is case sensitive and can sit anywhere in the name: "MM Practice" gives 1,
		// while "practice" gives 0.
		return (type != null && type.contains("Practice")) ? 1 : 0;
	}

	private String[] getDisconnectedBoxes()
	{
		Set<String> boxes = stateMgr.getDisconnectedBoxes();
		// A null set becomes an empty array, so the result objects never receive null here.
		return boxes == null ? new String[0] : boxes.toArray(new String[boxes.size()]);
	}
}
