/*
 * Result type for a Global Mirror increment status query. It adds no state and only forwards both
 * constructors.
 */
package com.ibm.csm.common.hw.results.ess;

import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The increment (out of sync) status of a Global Mirror session volume on an ESS/DS8000 storage system.
 */
public class QueryXDCIncrementStatusResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	public QueryXDCIncrementStatusResult()
	{
		super();
	}

	public QueryXDCIncrementStatusResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}
}
