/*
 * Base of the server's permissions: a resource name plus a comma list of actions, compared by
 * class, name and actions in implies, equals and hashCode.
 */
package com.ibm.csm.common.permission;

import java.security.Permission;

/**
 * A permission of the server. Its name is the resource it covers (a session name, or the name of
 * a basic permission) and its actions say what may be done to the resource, "*" for everything.
 * The user table stores the class, the name and the actions of each permission granted.
 */
public abstract class RMPermission extends Permission
{
	private static final long serialVersionUID = 1L;

	public static final String ALL = "*";

	private final String actions;

	protected RMPermission(String name, String actions)
	{
		super(name);
		// Null or empty actions become *, so getActions never returns null and the comparisons
		// below can call methods on it.
		this.actions = (actions == null || actions.isEmpty()) ? ALL : actions;
	}

	@Override
	public String getActions()
	{
		return actions;
	}

	/**
	 * A permission implies another of its own class when its resource is the same or "*" and its
	 * actions are "*" or include every action of the other, the actions being a comma list.
	 */
	@Override
	public boolean implies(Permission permission)
	{
		if (permission == null || permission.getClass() != getClass()) {
			return false;
		}
		if (!ALL.equals(getName()) && !getName().equals(permission.getName())) {
			return false;
		}
		if (ALL.equals(actions)) {
			return true;
		}
		// The split trims blanks around commas: held "view, modifyCopySet" implies asked
		// "modifyCopySet", but held "view" does not imply asked "*", because "*" is compared as a
		// plain action.
		java.util.List<String> mine = java.util.Arrays.asList(actions.split("\\s*,\\s*"));
		for (String a : permission.getActions().split("\\s*,\\s*")) {
			if (!mine.contains(a)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Compares the actions as exact text, so "a,b" and "b,a" are unequal even though each
		// implies the other.
		return obj != null && obj.getClass() == getClass() && getName().equals(((RMPermission) obj).getName())
				&& actions.equals(((RMPermission) obj).actions);
	}

	@Override
	public int hashCode()
	{
		return getClass().hashCode() ^ getName().hashCode() ^ actions.hashCode();
	}
}
