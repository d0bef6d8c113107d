/*
 * Builds an informational status message whose inserts are the role pair and the percentage as a
 * decimal string, so 80 becomes "80". The percentage is not range-checked.
 */
package com.ibm.csm.common.policy.status;

/**
 * The out of sync tracks of a role pair are draining until the copy reaches the given percentage.
 */
public class WaitingForCopyThresholdMessage extends StatusMessage
{
	private static final long serialVersionUID = 1L;

	public WaitingForCopyThresholdMessage(String rolePairName, int percent)
	{
		super(rolePairName, "IWNR6020I", new String[] { rolePairName, Integer.toString(percent) });
	}
}
