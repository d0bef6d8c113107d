/*
 * Passes * as the actions, so RMPermission.implies reduces to a class and name match; each shown
 * subclass uses one fixed name.
 */
package com.ibm.csm.common.permission;

/**
 * A permission that is either held or not: it has a fixed name, no resource and all actions.
 * Subclasses need a public constructor without arguments, which the user table uses to rebuild them.
 */
public abstract class RMBasicPermission extends RMPermission
{
	private static final long serialVersionUID = 1L;

	protected RMBasicPermission(String name)
	{
		super(name, ALL);
	}
}
