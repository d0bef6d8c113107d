/*
 * Abstract base whose subclasses each define getPercentComplete. The time estimate and message are
 * optional, start null and can be set at any time. toString joins the subclass's percentage with
 * the estimate, so it serves every subclass without an override.
 */
package com.ibm.csm.common.progress;

import com.ibm.csm.common.results.CmdResult;

import java.io.Serializable;

/**
 * The progress of a sequence or a pair as the server reports it to its clients: a percentage, an
 * optional estimate of when the copy completes, and an optional message that describes it.
 */
public abstract class Progress implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TimeEstimate timeEstimate = null;
	private CmdResult message = null;

	/**
	 * @return the percentage done, 0 to 100
	 */
	public abstract int getPercentComplete();

	public TimeEstimate getTimeEstimate()
	{
		return timeEstimate;
	}

	public void setTimeEstimate(TimeEstimate timeEstimate)
	{
		this.timeEstimate = timeEstimate;
	}

	public CmdResult getMessage()
	{
		return message;
	}

	public void setMessage(CmdResult message)
	{
		this.message = message;
	}

	public String toString()
	{
		// Calls the subclass's getPercentComplete, so an unknown value prints as -1%. The estimate
		// part is left out when it is null, otherwise it gives for example "CopyProgress[75%,
		// calculating]".
		return getClass().getSimpleName() + "[" + getPercentComplete() + "%" + (timeEstimate == null ? "" : ", " + timeEstimate) + "]";
	}
}
