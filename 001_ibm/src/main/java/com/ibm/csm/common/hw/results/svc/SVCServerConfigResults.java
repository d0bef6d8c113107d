/*
 * Narrows the server configurations held by the base result down to the SVC ones.
 */
package com.ibm.csm.common.hw.results.svc;

import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.svc.SVCServerConfig;
import com.ibm.csm.common.hw.results.ServerConfigResults;

/**
 * The server configurations of the SVC storage systems the SVC manager knows.
 */
public class SVCServerConfigResults extends ServerConfigResults
{
	private static final long serialVersionUID = 1L;

	public SVCServerConfigResults()
	{
		super();
	}

	public SVCServerConfigResults(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	/**
	 * @return the server configurations that are SVC ones
	 */
	public SVCServerConfig[] getSpecificServerConfig()
	{
		// A null list from the base class yields an empty array rather than null, so callers can
		// loop over the result without a null check.
		ServerConfig[] all = getServerConfig();
		if (all == null)
			return new SVCServerConfig[0];
		java.util.List<SVCServerConfig> list = new java.util.ArrayList<SVCServerConfig>();
		// The instanceof test also skips null entries, and order is kept: [svcA, other, svcB]
		// gives [svcA, svcB], in a new array on every call.
		for (ServerConfig config : all)
			if (config instanceof SVCServerConfig)
				list.add((SVCServerConfig) config);
		return list.toArray(new SVCServerConfig[list.size()]);
	}
}
