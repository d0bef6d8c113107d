/*
 * Builds a status message with a null role pair and no inserts, rated a warning by the W ending
 * its key. StatusMessage.toString prints the role pair as null.
 */
package com.ibm.csm.common.policy.status;

/**
 * The session is managed by Open HyperSwap but swapping is disabled.
 */
public class OpenswapDisabledMessage extends StatusMessage
{
	private static final long serialVersionUID = 1L;

	public OpenswapDisabledMessage()
	{
		super(null, "IWNR6025W", new String[0]);
	}
}
