/*
 * The ESS-family variant of the server configuration results. It adds no state and only forwards
 * both constructors.
 */
package com.ibm.csm.common.hw.results.ess;

import com.ibm.csm.common.hw.results.ServerConfigResults;

/**
 * The server configurations of the ESS/DS8000 storage systems the ESS manager knows.
 */
public class ESSServerConfigResults extends ServerConfigResults
{
	private static final long serialVersionUID = 1L;

	public ESSServerConfigResults()
	{
		super();
	}

	public ESSServerConfigResults(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}
}
