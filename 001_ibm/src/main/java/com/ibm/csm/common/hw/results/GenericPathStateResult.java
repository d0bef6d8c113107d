/*
 * Result of a path query across storage systems. It holds the paths found and, for systems whose
 * query failed, their own results of this same type. Both arrays stay null until they are set.
 */
package com.ibm.csm.common.hw.results;

import com.ibm.csm.common.hw.base.GenericPathIdentification;

/**
 * The paths between storage systems found by a path query, with the failed queries of single systems.
 */
public class GenericPathStateResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	private GenericPathIdentification[] thePaths;
	/**
	 * Failures are nested results of this class, so each one carries its own message key and
	 * inserts.
	 */
	private GenericPathStateResult[] failureReport;

	public GenericPathStateResult()
	{
		super();
	}

	public GenericPathStateResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public GenericPathIdentification[] getThePaths()
	{
		return thePaths;
	}

	public void setThePaths(GenericPathIdentification[] thePaths)
	{
		this.thePaths = thePaths;
	}

	public GenericPathStateResult[] getFailureReport()
	{
		return failureReport;
	}

	public void setFailureReport(GenericPathStateResult[] failureReport)
	{
		this.failureReport = failureReport;
	}
}
