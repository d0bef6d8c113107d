/*
 * Result of adding, changing, removing or querying one connection. It also exposes the
 * per-connection child results typed as ServerMappingResult.
 */
package com.ibm.csm.common.hw.results;

import com.ibm.csm.common.hw.base.ServerConfig;

/**
 * The result of adding, changing, removing or querying the connection (server mapping) of a storage system.
 */
public class ServerMappingResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	private ServerConfig serverConfig;

	public ServerMappingResult()
	{
		super();
	}

	public ServerMappingResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public ServerConfig getServerConfig()
	{
		return serverConfig;
	}

	public void setServerConfig(ServerConfig serverConfig)
	{
		this.serverConfig = serverConfig;
	}

	/**
	 * @return the results per connection or storage system; none when the result holds none
	 */
	public ServerMappingResult[] getTheResults()
	{
		ServerMappingResult[] results = getTheResults(ServerMappingResult.class);
		// Unlike the other typed views, this one never returns null, so callers can loop over it
		// without a check.
		return (results == null) ? new ServerMappingResult[0] : results;
	}
}
