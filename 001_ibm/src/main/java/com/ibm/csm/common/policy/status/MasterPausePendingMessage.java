package com.ibm.csm.common.policy.status;

/**
 * The Global Mirror master of a role pair has a pause pending.
 */
public class MasterPausePendingMessage extends StatusMessage
{
	private static final long serialVersionUID = 1L;

	public MasterPausePendingMessage(String sessionName, String hwSessionID, String timestamp, String rolePairName)
	{
		super(rolePairName, "IWNR6021W", new String[] { sessionName, hwSessionID, timestamp, rolePairName });
		setSessionName(sessionName);
	}
}
