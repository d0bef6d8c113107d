/*
 * An RMPermission whose name is the session: SessionPermission("*", "*") implies every
 * SessionPermission, while one for session S1 never implies one named *.
 */
package com.ibm.csm.common.permission;

/**
 * Allows actions on one session (for example "modifyCopySet"), or on every session when the
 * session name is "*".
 */
public class SessionPermission extends RMPermission
{
	private static final long serialVersionUID = 1L;

	public SessionPermission(String sessionName, String actions)
	{
		super(sessionName, actions);
	}

	public String getSessionName()
	{
		return getName();
	}
}
