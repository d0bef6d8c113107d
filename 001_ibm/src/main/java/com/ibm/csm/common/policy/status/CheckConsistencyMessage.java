/*
 * Builds a status message for one role pair under a fixed key ending in I, so CmdResult rates it
 * informational. The role pair name is the single insert.
 */
package com.ibm.csm.common.policy.status;

/**
 * The consistency of a suspended Metro Mirror role pair is being checked.
 */
public class CheckConsistencyMessage extends StatusMessage
{
	private static final long serialVersionUID = 1L;

	public CheckConsistencyMessage(String rolePairName)
	{
		super(rolePairName, "IWNR6015I", new String[] { rolePairName });
	}
}
