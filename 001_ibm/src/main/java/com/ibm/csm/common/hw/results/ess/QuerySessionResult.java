/*
 * Result of a Global Mirror session command or query. It adds no state to CommandResult and only
 * forwards both constructors.
 */
package com.ibm.csm.common.hw.results.ess;

import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The result of a Global Mirror session command or query of an ESS/DS8000 logical subsystem.
 */
public class QuerySessionResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	public QuerySessionResult()
	{
		super();
	}

	public QuerySessionResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}
}
