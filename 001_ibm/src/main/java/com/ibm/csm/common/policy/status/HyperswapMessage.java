/*
 * Builds a status message under a key the caller gives. The two-argument form makes the role pair
 * the only insert and leaves the session name null. The four-argument form uses the inserts as
 * given and also records the session name.
 */
package com.ibm.csm.common.policy.status;

/**
 * A HyperSwap action on a role pair: load, purge or swap, or a degraded HyperSwap.
 */
public class HyperswapMessage extends StatusMessage
{
	private static final long serialVersionUID = 1L;

	public HyperswapMessage(String rolePairName, String msgKey)
	{
		super(rolePairName, msgKey, new String[] { rolePairName });
	}

	public HyperswapMessage(String rolePairName, String msgKey, String[] inserts, String sessionName)
	{
		super(rolePairName, msgKey, inserts);
		setSessionName(sessionName);
	}
}
