/*
 * Wraps one StatusMessage in an Action. The message is held by reference, fixed at construction,
 * and returned unchanged by its getter.
 */
package com.ibm.csm.common.policy.status;

import com.ibm.csm.common.policy.Action;

/**
 * Sets a status message on the session.
 */
public class SetStatusMessageAction extends Action
{
	private static final long serialVersionUID = 1L;

	private final StatusMessage statusMessage;

	public SetStatusMessageAction(StatusMessage statusMessage)
	{
		this.statusMessage = statusMessage;
	}

	public StatusMessage getStatusMessage()
	{
		return statusMessage;
	}
}
