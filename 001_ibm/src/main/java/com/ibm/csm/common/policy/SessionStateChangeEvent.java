package com.ibm.csm.common.policy;

/**
 * An event that only moves the session to a new state.
 */
public class SessionStateChangeEvent extends Event
{
	private static final long serialVersionUID = 1L;

	private final String newSessionState;

	public SessionStateChangeEvent(String name, String newSessionState)
	{
		super(name, null);
		this.newSessionState = newSessionState;
	}

	public String getNewSessionState()
	{
		return newSessionState;
	}
}
