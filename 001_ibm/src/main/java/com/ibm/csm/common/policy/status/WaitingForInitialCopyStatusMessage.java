/*
 * Builds an informational status message naming its role pair as the only insert. It shares its
 * key with WaitingForPreparedMessage.
 */
package com.ibm.csm.common.policy.status;

/**
 * The initial copy of a role pair is running; the session waits for it to complete.
 */
public class WaitingForInitialCopyStatusMessage extends StatusMessage
{
	private static final long serialVersionUID = 1L;

	public WaitingForInitialCopyStatusMessage(String rolePairName)
	{
		super(rolePairName, "IWNR6016I", new String[] { rolePairName });
	}
}
