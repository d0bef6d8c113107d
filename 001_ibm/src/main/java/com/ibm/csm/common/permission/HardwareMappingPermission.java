/*
 * A basic permission named HardwareMapping; its actions are *, so it implies only another
 * HardwareMappingPermission, and AdministratorPermission implies it.
 */
package com.ibm.csm.common.permission;

/**
 * Allows changing which storage systems a copier or host maps to.
 */
public class HardwareMappingPermission extends RMBasicPermission
{
	private static final long serialVersionUID = 1L;

	/** The shared instance to check against. */
	public static final HardwareMappingPermission permission = new HardwareMappingPermission();

	public HardwareMappingPermission()
	{
		super("HardwareMapping");
	}
}
