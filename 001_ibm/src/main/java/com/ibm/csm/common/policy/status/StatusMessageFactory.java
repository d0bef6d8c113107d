/*
 * Maps a HyperswapAction to a status message by matching on its name. Names starting with LOAD or
 * RELOAD get one key, names containing PURGE another, and names containing SWAP a third; every
 * other name yields null.
 */
package com.ibm.csm.common.policy.status;

import com.ibm.csm.common.policy.HyperswapAction;

/**
 * Builds the status message a session shows while a HyperSwap action runs.
 */
public class StatusMessageFactory
{
	/**
	 * @return the load, purge or swap message of the action's sequence, or null for other actions
	 */
	public static StatusMessage getHyperswapStatusMessge(HyperswapAction action, String sessionName)
	{
		// Upper-casing makes every check case-blind. The prefix check runs first, so a name such
		// as RELOAD_SWAP gets the load key, not the swap key.
		String name = action.getName().toUpperCase();
		String key = null;
		if (name.startsWith("LOAD") || name.startsWith("RELOAD"))
			key = "IWNR6017I";
		else if (name.contains("PURGE"))
			key = "IWNR6018I";
		else if (name.contains("SWAP"))
			key = "IWNR6022I";
		// LOAD_ASYNC passes the LOAD prefix test but is excluded here, so both it and unmatched
		// names return null.
		if (key == null || "LOAD_ASYNC".equals(name))
			return null;
		// The sequence name serves as both the role pair name and the only insert of the message.
		return new HyperswapMessage(action.getSequenceName(), key, new String[] { action.getSequenceName() }, sessionName);
	}
}
