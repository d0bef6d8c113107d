/*
 * Role whose permissions are a single AdministratorPermission; each call builds a new array and a
 * new permission.
 */
package com.ibm.csm.common.security.roles;

import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.permission.AdministratorPermission;
import com.ibm.csm.common.permission.RMPermission;

/**
 * The role that may do everything, including managing users, storage systems and all sessions.
 */
public class Administrator extends CSMUserRole
{
	private static final long serialVersionUID = 1L;

	@Override
	public RMPermission[] getPermissions()
	{
		return new RMPermission[] { new AdministratorPermission() };
	}
}
