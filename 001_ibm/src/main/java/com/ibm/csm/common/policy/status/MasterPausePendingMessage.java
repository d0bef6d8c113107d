/*
 * Builds a warning-level status message, since its key ends in W. Its four inserts come in a fixed
 * order: session name, hardware session id, the formatted timestamp and the role pair. The session
 * name is also stored on the message.
 */
package com.ibm.csm.common.policy.status;

import com.ibm.csm.common.RMUtil;

import java.util.Date;

/**
 * The Global Mirror master of a role pair has a pause pending.
 */
public class MasterPausePendingMessage extends StatusMessage
{
	private static final long serialVersionUID = 1L;

	public MasterPausePendingMessage(String sessionName, String hwSessionID, Date timestamp, String rolePairName)
	{
		super(rolePairName, "IWNR6021W", new String[] { sessionName, hwSessionID, RMUtil.getFormattedDate(timestamp), rolePairName });
		setSessionName(sessionName);
	}
}
