/*
 * Builds a status message for one role pair under a fixed key ending in I. CmdResult therefore
 * rates it informational, and the role pair is the only insert.
 */
package com.ibm.csm.common.policy.status;

/**
 * The FlashCopy background copy of a role pair is running.
 */
public class BackgroundCopyIsRunningMessage extends StatusMessage
{
	private static final long serialVersionUID = 1L;

	public BackgroundCopyIsRunningMessage(String rolePairName)
	{
		super(rolePairName, "IWNR6023I", new String[] { rolePairName });
	}
}
