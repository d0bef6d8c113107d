/*
 * Base of all session status messages: a CmdResult whose key and inserts are fixed at
 * construction, plus the role pair it concerns. Subclasses pass their key and inserts to this
 * constructor, then call the protected setters for severity and threshold level. Session name and
 * time estimate stay publicly settable afterwards. Only rolePairName is final, and it may be null,
 * as OpenswapDisabledMessage passes; every other field starts null, 0 or false.
 */
package com.ibm.csm.common.policy.status;

import com.ibm.csm.common.progress.TimeEstimate;
import com.ibm.csm.common.results.CmdResult;

/**
 * A message a session shows for one of its role pairs while a condition lasts. A session keeps one
 * status message per role pair (see StateMgr.addStatusMessage); messages are matched by role pair
 * and message key.
 */
public class StatusMessage extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private final String rolePairName;
	/**
	 * Stays null unless a subclass or caller sets it. Messages built through the plain
	 * constructors keep it null.
	 */
	private String sessionName;
	private TimeEstimate timeEstimate = null;
	/**
	 * Stays 0 unless a threshold subclass sets it through the protected setter.
	 */
	private int thresholdLevel = 0;
	private boolean severe = false;

	public StatusMessage(String rolePairName, String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
		this.rolePairName = rolePairName;
	}

	public String getRolePairName()
	{
		return rolePairName;
	}

	public String getSessionName()
	{
		return sessionName;
	}

	public void setSessionName(String sessionName)
	{
		this.sessionName = sessionName;
	}

	public TimeEstimate getTimeEstimate()
	{
		return timeEstimate;
	}

	public void setTimeEstimate(TimeEstimate timeEstimate)
	{
		this.timeEstimate = timeEstimate;
	}

	/** @return the threshold a threshold message was raised for, 0 for other messages */
	public int getThresholdLevel()
	{
		return thresholdLevel;
	}

	protected void setThresholdLevel(int thresholdLevel)
	{
		this.thresholdLevel = thresholdLevel;
	}

	public boolean isSevere()
	{
		return severe;
	}

	protected void setSevere(boolean severe)
	{
		this.severe = severe;
	}

	public String toString()
	{
		// Gives for example "RpoLaggingMessage[rp1, IWNR6019W]". A null role pair prints as null.
		return getClass().getSimpleName() + "[" + rolePairName + ", " + getMsgKey() + "]";
	}
}
