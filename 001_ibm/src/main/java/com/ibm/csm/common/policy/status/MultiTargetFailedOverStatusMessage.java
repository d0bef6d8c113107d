/*
 * Builds a status message under a fixed key ending in W, so its result type is a warning. The role
 * pair is the only insert.
 */
package com.ibm.csm.common.policy.status;

/**
 * A role pair of a multi-target session was left failed over after a recover to another site.
 */
public class MultiTargetFailedOverStatusMessage extends StatusMessage
{
	private static final long serialVersionUID = 1L;

	public MultiTargetFailedOverStatusMessage(String rolePairName)
	{
		super(rolePairName, "IWNR6024W", new String[] { rolePairName });
	}
}
