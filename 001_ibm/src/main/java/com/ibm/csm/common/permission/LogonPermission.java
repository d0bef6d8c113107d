/*
 * A basic permission named Logon; it implies only another LogonPermission, and
 * AdministratorPermission implies it.
 */
package com.ibm.csm.common.permission;

/**
 * Allows logging on to the server and viewing its state.
 */
public class LogonPermission extends RMBasicPermission
{
	private static final long serialVersionUID = 1L;

	/** The shared instance to check against. */
	public static final LogonPermission permission = new LogonPermission();

	public LogonPermission()
	{
		super("Logon");
	}
}
