/*
 * Role holding a set of session names. It grants logon, and every action on each of those
 * sessions.
 */
package com.ibm.csm.common.security.roles;

import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.permission.LogonPermission;
import com.ibm.csm.common.permission.RMPermission;
import com.ibm.csm.common.permission.SessionPermission;

/**
 * The role that may log on and run every action on the sessions it is given.
 */
public class SessionOperator extends CSMUserRole
{
	private static final long serialVersionUID = 1L;

	private final String[] sessions;

	public SessionOperator(String[] sessions)
	{
		// The array is cloned on the way in, and getSessions clones it on the way out, so callers
		// cannot change the operator's sessions. A null array means no sessions, which leaves only
		// the logon permission.
		this.sessions = (sessions == null) ? new String[0] : sessions.clone();
	}

	/** @return the names of the sessions the operator may act on */
	public String[] getSessions()
	{
		return sessions.clone();
	}

	@Override
	public RMPermission[] getPermissions()
	{
		// One extra slot holds the LogonPermission at index 0, so {"A","B"} gives Logon,
		// Session(A, ALL) and Session(B, ALL).
		RMPermission[] perms = new RMPermission[sessions.length + 1];
		perms[0] = new LogonPermission();
		for (int i = 0; i < sessions.length; i++) {
			perms[i + 1] = new SessionPermission(sessions[i], RMPermission.ALL);
		}
		return perms;
	}
}
