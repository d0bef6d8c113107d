/*
 * Marks the outcome of an SVC details query and adds no data of its own, only the message key and
 * inserts passed to the base class.
 */
package com.ibm.csm.common.hw.results.svc;

import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The result of a query of the details of an SVC storage system.
 */
public class SVCDetailsResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	public SVCDetailsResult()
	{
		super();
	}

	public SVCDetailsResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}
}
