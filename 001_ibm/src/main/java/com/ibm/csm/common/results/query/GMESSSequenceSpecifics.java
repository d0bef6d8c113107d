/*
 * Holds the Global Mirror master status for one ESS/DS sequence, fixed at construction; the text
 * form prints that status, and prints "null" when no status was given.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResult;

/**
 * The specifics of an ESS/DS Global Mirror sequence: the status its master reports.
 */
public class GMESSSequenceSpecifics extends SequenceSpecifics
{
	private static final long serialVersionUID = 1L;

	private final QueryAsyncMasterStatusResult gmSpecifics;

	public GMESSSequenceSpecifics(QueryAsyncMasterStatusResult gmSpecifics)
	{
		super();
		this.gmSpecifics = gmSpecifics;
	}

	/**
	 * @return the master's Global Mirror status, or null when it is unknown
	 */
	public QueryAsyncMasterStatusResult getGMSpecifics()
	{
		return gmSpecifics;
	}

	@Override
	protected String additionalToString()
	{
		return String.valueOf(gmSpecifics);
	}
}
