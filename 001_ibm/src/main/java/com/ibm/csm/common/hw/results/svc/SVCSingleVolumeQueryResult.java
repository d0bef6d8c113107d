/*
 * Reports the outcome of a query of one SVC volume through the message key and inserts only; the
 * volume itself is not stored.
 */
package com.ibm.csm.common.hw.results.svc;

import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The result of a query of one volume (virtual disk) of an SVC storage system.
 */
public class SVCSingleVolumeQueryResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	public SVCSingleVolumeQueryResult()
	{
		super();
	}

	public SVCSingleVolumeQueryResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}
}
