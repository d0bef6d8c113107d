/*
 * Holds the new start role. Passing the LAST_KNOWN_START_ROLE constant instead of a role name asks
 * for the last known role.
 */
package com.ibm.csm.common.policy;

/**
 * Changes the role a session starts from, or goes back to the last one known.
 */
public class SessionStartRoleChangeAction extends Action
{
	private static final long serialVersionUID = 1L;

	public static final String LAST_KNOWN_START_ROLE = "LAST_KNOWN_START_ROLE";

	private final String newStartRole;

	public SessionStartRoleChangeAction(String newStartRole)
	{
		this.newStartRole = newStartRole;
	}

	public String getNewStartRole()
	{
		return newStartRole;
	}
}
