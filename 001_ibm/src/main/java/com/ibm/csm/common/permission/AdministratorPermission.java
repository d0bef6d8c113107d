/*
 * A basic permission named Administrator whose implies accepts any RMPermission of any class, name
 * or actions, instead of the same-class check in RMPermission.
 */
package com.ibm.csm.common.permission;

/**
 * Allows everything: an administrator holds every other permission as well.
 */
public class AdministratorPermission extends RMBasicPermission
{
	private static final long serialVersionUID = 1L;

	/** The shared instance to check against. */
	public static final AdministratorPermission permission = new AdministratorPermission();

	public AdministratorPermission()
	{
		super("Administrator");
	}

	/** The administrator permission implies every permission of the server. */
	@Override
	public boolean implies(java.security.Permission permission)
	{
		// A null or a permission outside RMPermission gives false.
		return permission instanceof RMPermission;
	}
}
