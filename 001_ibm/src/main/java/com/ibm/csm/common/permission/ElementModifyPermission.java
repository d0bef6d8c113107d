/*
 * A basic permission named ElementModify; with actions fixed at *, it implies only another
 * ElementModifyPermission, and AdministratorPermission implies it.
 */
package com.ibm.csm.common.permission;

/**
 * Allows changing the element catalog, such as protecting volumes.
 */
public class ElementModifyPermission extends RMBasicPermission
{
	private static final long serialVersionUID = 1L;

	/** The shared instance to check against. */
	public static final ElementModifyPermission permission = new ElementModifyPermission();

	public ElementModifyPermission()
	{
		super("ElementModify");
	}
}
