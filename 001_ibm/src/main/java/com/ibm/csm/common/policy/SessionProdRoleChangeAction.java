/*
 * An immutable action holding only the production role to switch to, fixed at construction.
 */
package com.ibm.csm.common.policy;

/**
 * Changes the session's production role (the site the hosts run at), e.g. to H2 after a recover.
 */
public class SessionProdRoleChangeAction extends Action
{
	private static final long serialVersionUID = 1L;

	private final String newRole;

	public SessionProdRoleChangeAction(String newRole)
	{
		this.newRole = newRole;
	}

	public String getNewRole()
	{
		return newRole;
	}
}
