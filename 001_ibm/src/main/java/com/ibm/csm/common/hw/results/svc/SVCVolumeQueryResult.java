/*
 * Reports the outcome of an SVC volume query through the message key and inserts alone.
 */
package com.ibm.csm.common.hw.results.svc;

import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The result of a query of the volumes of SVC storage systems.
 */
public class SVCVolumeQueryResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	public SVCVolumeQueryResult()
	{
		super();
	}

	public SVCVolumeQueryResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public SVCVolumeQueryResult(String msgKey)
	{
		// Passes an empty array, not null, when the message has no inserts.
		super(msgKey, new String[0]);
	}
}
