/*
 * A plain mutable holder for one source-to-target pair, filled through its setters and collected
 * in a PSTCopierSource list. Its counters, three timestamps and last message are independent
 * values with no checks. Fields that have not been set read as 0 or null.
 */
package com.ibm.csm.common.hw.base.pst;

import java.io.Serializable;
import java.util.Date;

import com.ibm.csm.common.results.CmdResult;

/**
 * The transfers of a PST copier daemon from one source system to one target system: counts,
 * times and the message of the last transfer.
 */
public class PSTCopierXferResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String tgtBoxName;
	/**
	 * Attempts, successes and failures are set separately. Nothing keeps attempts equal to
	 * successes plus failures.
	 */
	private int attempts;
	private int successfulXfers;
	private int failedXfers;
	/**
	 * The Date fields hold the reference they are given, so a caller who changes that Date later
	 * also changes this object. Each stays null until it is set.
	 */
	private Date lastXferStartTime;
	private Date lastXferStopTime;
	private Date nextXferTime;
	/**
	 * The message of the last transfer, kept apart from the source-level result in
	 * PSTCopierSource.
	 */
	private CmdResult cmdResult;

	public String getTgtBoxName()
	{
		return tgtBoxName;
	}

	public void setTgtBoxName(String tgtBoxName)
	{
		this.tgtBoxName = tgtBoxName;
	}

	public int getAttempts()
	{
		return attempts;
	}

	public void setAttempts(int attempts)
	{
		this.attempts = attempts;
	}

	public int getSuccessfulXfers()
	{
		return successfulXfers;
	}

	public void setSuccessfulXfers(int successfulXfers)
	{
		this.successfulXfers = successfulXfers;
	}

	public int getFailedXfers()
	{
		return failedXfers;
	}

	public void setFailedXfers(int failedXfers)
	{
		this.failedXfers = failedXfers;
	}

	public Date getLastXferStartTime()
	{
		return lastXferStartTime;
	}

	public void setLastXferStartTime(Date lastXferStartTime)
	{
		this.lastXferStartTime = lastXferStartTime;
	}

	public Date getLastXferStopTime()
	{
		return lastXferStopTime;
	}

	public void setLastXferStopTime(Date lastXferStopTime)
	{
		this.lastXferStopTime = lastXferStopTime;
	}

	public Date getNextXferTime()
	{
		return nextXferTime;
	}

	public void setNextXferTime(Date nextXferTime)
	{
		this.nextXferTime = nextXferTime;
	}

	public CmdResult getCmdResult()
	{
		return cmdResult;
	}

	public void setCmdResult(CmdResult cmdResult)
	{
		this.cmdResult = cmdResult;
	}
}
