/*
 * Marks the outcome of an SVC event log query with a message key and inserts only, and stores no
 * log content.
 */
package com.ibm.csm.common.hw.results.svc;

import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The result of a query of the event log of an SVC storage system.
 */
public class SVCEventLogResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	public SVCEventLogResult()
	{
		super();
	}

	public SVCEventLogResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}
}
