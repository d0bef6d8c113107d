/*
 * Builds a warning-level status message, since its key ends in W. Its inserts are the session, the
 * role pair, and the RPO and threshold as decimal strings. It records the threshold level but
 * leaves severe false.
 */
package com.ibm.csm.common.policy.status;

/**
 * The RPO of a Global Mirror role pair is above its warning threshold.
 */
public class RPOWarningThresholdStatusMessage extends StatusMessage
{
	private static final long serialVersionUID = 1L;

	public RPOWarningThresholdStatusMessage(String sessionName, String rolePairName, int rpo, int threshold)
	{
		super(rolePairName, "IWNR6026W", new String[] { sessionName, rolePairName, Integer.toString(rpo), Integer.toString(threshold) });
		setSessionName(sessionName);
		setThresholdLevel(threshold);
	}
}
