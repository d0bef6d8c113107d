/*
 * Waits for the event "ALL " + role pair + "Prepared" and is cleared by the matching Suspended,
 * Target Available or Defined events. For role pair rp1 the awaited event is "ALL rp1Prepared" and
 * one clearing event is "ALL rp1Suspended". It reuses the key of
 * WaitingForInitialCopyStatusMessage.
 */
package com.ibm.csm.common.policy.status;

/**
 * The pairs of a role pair are copying; the session waits for all of them to be prepared. The
 * message goes when they are, or when they are suspended, recovered or terminated instead.
 */
public class WaitingForPreparedMessage extends WaitingForRolePairStateStatusMessage
{
	private static final long serialVersionUID = 1L;

	public WaitingForPreparedMessage(String rolePairName)
	{
		super(rolePairName, "IWNR6016I", "ALL " + rolePairName + "Prepared", new String[] { "ALL " + rolePairName + "Suspended",
				"ALL " + rolePairName + "Target Available", "ALL " + rolePairName + "Defined" });
	}
}
