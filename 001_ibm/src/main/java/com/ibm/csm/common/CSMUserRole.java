/*
 * Links roles to permissions in both directions: each subclass lists the permissions it grants,
 * and fromPermissions works back from the permission types a principal holds. The strongest role
 * found wins, in the order administrator, session operator, monitor.
 */
package com.ibm.csm.common;

import com.ibm.csm.common.permission.AdministratorPermission;
import com.ibm.csm.common.permission.LogonPermission;
import com.ibm.csm.common.permission.RMPermission;
import com.ibm.csm.common.permission.SessionPermission;
import com.ibm.csm.common.security.roles.Administrator;
import com.ibm.csm.common.security.roles.Monitor;
import com.ibm.csm.common.security.roles.SessionOperator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A role a user or group is given: a named set of permissions. Granting a role grants its
 * permissions; the role of a principal is read back from the permissions it holds.
 */
public abstract class CSMUserRole implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** @return the permissions that make up the role */
	public abstract RMPermission[] getPermissions();

	/**
	 * @return the role whose permissions a principal holds: Administrator when it holds the
	 *         administrator permission, SessionOperator for session permissions, Monitor for the
	 *         logon permission alone, null when it holds none of these
	 */
	public static CSMUserRole fromPermissions(Collection<? extends RMPermission> permissions)
	{
		if (permissions == null) {
			return null;
		}
		boolean logon = false;
		List<String> sessions = new ArrayList<String>();
		for (RMPermission p : permissions) {
			// The administrator permission decides at once, wherever it stands in the collection,
			// so no other permission is looked at.
			if (p instanceof AdministratorPermission) {
				return new Administrator();
			} else if (p instanceof SessionPermission) {
				// Session names are kept in iteration order, duplicates included; for example,
				// Logon, Session A and Session B give a SessionOperator for A and B.
				sessions.add(((SessionPermission) p).getSessionName());
			} else if (p instanceof LogonPermission) {
				logon = true;
			}
		}
		// Any session permission outranks a logon permission.
		if (!sessions.isEmpty()) {
			return new SessionOperator(sessions.toArray(new String[sessions.size()]));
		}
		// An empty collection, or one holding only other permission types, gives null.
		return logon ? new Monitor() : null;
	}

	@Override
	public String toString()
	{
		// Prints the subclass name, such as Monitor.
		return getClass().getSimpleName();
	}
}
