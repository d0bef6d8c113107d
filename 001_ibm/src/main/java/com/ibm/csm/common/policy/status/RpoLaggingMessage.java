/*
 * Builds a status message whose key ends in W, so getResultType reports a warning while isSevere
 * reports true; the two are set independently. The schedule serves both as the third insert and as
 * the threshold level.
 */
package com.ibm.csm.common.policy.status;

/**
 * The RPO of an XIV asynchronous mirror lags behind its schedule. It is severe.
 */
public class RpoLaggingMessage extends StatusMessage
{
	private static final long serialVersionUID = 1L;

	public RpoLaggingMessage(String sessionName, String rolePairName, int schedule)
	{
		super(rolePairName, "IWNR6019W", new String[] { sessionName, rolePairName, Integer.toString(schedule) });
		setSessionName(sessionName);
		setSevere(true);
		setThresholdLevel(schedule);
	}
}
