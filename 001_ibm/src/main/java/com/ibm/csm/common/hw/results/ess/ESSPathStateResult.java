/*
 * Holds the logical path states that an ESS/DS8000 path query or command returned. It also exposes
 * its child results typed as ESSPathStateResult.
 */
package com.ibm.csm.common.hw.results.ess;

import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The state of the logical paths of an ESS/DS8000 storage system that a path query or command gave.
 */
public class ESSPathStateResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * The array starts empty rather than null, although setThePaths stores whatever array it is
	 * given.
	 */
	private ESSPathIdentification[] thePaths = new ESSPathIdentification[0];

	public ESSPathStateResult()
	{
		super();
	}

	public ESSPathStateResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public ESSPathIdentification[] getThePaths()
	{
		return thePaths;
	}

	public void setThePaths(ESSPathIdentification[] thePaths)
	{
		this.thePaths = thePaths;
	}

	public ESSPathStateResult[] getTheResults()
	{
		// This is the typed view from CommandResult; children of any other type come back as null
		// entries.
		return getTheResults(ESSPathStateResult.class);
	}
}
