/*
 * Result carrying the list of access control entries. getRole finds a principal with
 * CSMPrincipal.equals, which compares type and then name under its case rule, and turns that
 * principal's permissions into a role with CSMUserRole.fromPermissions.
 */
package com.ibm.csm.common.security;

import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The access control list of the server: every principal that was granted permissions, with them.
 */
public class AccessControlListResult extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private final List<AccessControlListEntry> acl;

	public AccessControlListResult(String msgKey, String[] inserts)
	{
		this(msgKey, inserts, null);
	}

	public AccessControlListResult(String msgKey, String[] inserts, List<AccessControlListEntry> acl)
	{
		super(msgKey, inserts);
		// A null list becomes an empty one; a list that is given is kept, not copied.
		this.acl = (acl == null) ? new ArrayList<AccessControlListEntry>() : acl;
	}

	public List<AccessControlListEntry> getAccessControlList()
	{
		return acl;
	}

	/** @return the role the principal's permissions make up, or null if it is not in the list */
	public CSMUserRole getRole(CSMPrincipal principal)
	{
		for (AccessControlListEntry entry : acl) {
			// The first matching entry wins; any later entry for an equal principal is never read.
			if (entry.getPrincipal().equals(principal)) {
				return CSMUserRole.fromPermissions(entry.getPermissions());
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return super.toString() + " " + acl;
	}
}
