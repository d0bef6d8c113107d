/*
 * A mutable holder, filled through its setters, for one source system's copier state. It keeps one
 * PSTCopierXferResult per target system in a list that grows through addResult. None of the values
 * depend on each other, and no setter checks its input. Fields that have not been set read as null
 * or 0.
 */
package com.ibm.csm.common.hw.base.pst;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.ibm.csm.common.results.CmdResult;

/**
 * The PST copier state of one source system: the connection status and message, the number of
 * target systems and of failed ones, and the transfer results per target.
 */
public class PSTCopierSource implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null until setBoxName is called.
	 */
	private String boxName;
	private String status;
	private CmdResult cmdResult;
	private int targetSystems;
	/**
	 * The two counts are set separately. Nothing ties them to each other or to the number of
	 * entries in xferResults.
	 */
	private int systemsLastFailed;
	/**
	 * Created empty and never replaced. Entries keep the order they were added in, and duplicates
	 * are kept.
	 */
	private final List<PSTCopierXferResult> xferResults = new ArrayList<PSTCopierXferResult>();

	public String getBoxName()
	{
		return boxName;
	}

	public void setBoxName(String boxName)
	{
		this.boxName = boxName;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public CmdResult getCmdResult()
	{
		return cmdResult;
	}

	public void setCmdResult(CmdResult cmdResult)
	{
		this.cmdResult = cmdResult;
	}

	public int getTargetSystems()
	{
		return targetSystems;
	}

	public void setTargetSystems(int targetSystems)
	{
		this.targetSystems = targetSystems;
	}

	public int getSystemsLastFailed()
	{
		return systemsLastFailed;
	}

	public void setSystemsLastFailed(int systemsLastFailed)
	{
		this.systemsLastFailed = systemsLastFailed;
	}

	/**
	 * Returns the live list, so changes made through it change this object just as addResult does.
	 */
	public List<PSTCopierXferResult> getXferResults()
	{
		return xferResults;
	}

	public void addResult(PSTCopierXferResult result)
	{
		xferResults.add(result);
	}
}
