/*
 * Role whose permissions are a single LogonPermission, newly made on each call.
 */
package com.ibm.csm.common.security.roles;

import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.permission.LogonPermission;
import com.ibm.csm.common.permission.RMPermission;

/**
 * The role that may log on and view, but change nothing.
 */
public class Monitor extends CSMUserRole
{
	private static final long serialVersionUID = 1L;

	@Override
	public RMPermission[] getPermissions()
	{
		return new RMPermission[] { new LogonPermission() };
	}
}
