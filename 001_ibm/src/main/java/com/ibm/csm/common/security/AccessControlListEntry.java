/*
 * Pairs a principal with its permissions. The constructor copies the list, so later changes to the
 * caller's list have no effect, but getPermissions returns the internal list itself.
 */
package com.ibm.csm.common.security;

import com.ibm.csm.common.permission.RMPermission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One principal of the access control list with the permissions it was granted.
 */
public class AccessControlListEntry implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final CSMPrincipal principal;
	private final List<RMPermission> permissions;

	public AccessControlListEntry(CSMPrincipal principal, List<RMPermission> permissions)
	{
		this.principal = principal;
		// A null list becomes an empty one, so AccessControlListResult.getRole can pass it on
		// without a check.
		this.permissions = (permissions == null) ? new ArrayList<RMPermission>() : new ArrayList<RMPermission>(permissions);
	}

	public CSMPrincipal getPrincipal()
	{
		return principal;
	}

	public List<RMPermission> getPermissions()
	{
		return permissions;
	}

	@Override
	public String toString()
	{
		return principal + "=" + permissions;
	}
}
