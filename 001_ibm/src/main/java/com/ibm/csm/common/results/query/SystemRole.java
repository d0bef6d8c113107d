/*
 * Immutable value that pairs a system name with a role and that role's number, all stored as the
 * caller gives them. SystemRoleInfo.getSystemsByRole reads the role and the system name to find
 * which systems hold a role.
 */
package com.ibm.csm.common.results.query;

import java.io.Serializable;

/**
 * A storage system of a session and a role (H1, H2 ...) its volumes hold, with the number of that
 * role in the copy sets.
 */
public class SystemRole implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String systemName;
	private final String role;
	private final int roleNumber;

	public SystemRole(String systemName, String role, int roleNumber)
	{
		this.systemName = systemName;
		this.role = role;
		this.roleNumber = roleNumber;
	}

	public String getSystemName()
	{
		return systemName;
	}

	public String getRole()
	{
		return role;
	}

	public int getRoleNumber()
	{
		return roleNumber;
	}
}
