/*
 * Builds an error-level status message, since its key ends in E. Its inserts are the session, the
 * role pair, and the RPO and threshold as decimal strings. It is also flagged severe and records
 * the threshold, so callers can compare levels without parsing the inserts.
 */
package com.ibm.csm.common.policy.status;

/**
 * The RPO of a Global Mirror role pair is above its severe threshold.
 */
public class RPOSevereThresholdStatusMessage extends StatusMessage
{
	private static final long serialVersionUID = 1L;

	public RPOSevereThresholdStatusMessage(String sessionName, String rolePairName, int rpo, int threshold)
	{
		super(rolePairName, "IWNR6028E", new String[] { sessionName, rolePairName, Integer.toString(rpo), Integer.toString(threshold) });
		setSessionName(sessionName);
		setSevere(true);
		setThresholdLevel(threshold);
	}
}
