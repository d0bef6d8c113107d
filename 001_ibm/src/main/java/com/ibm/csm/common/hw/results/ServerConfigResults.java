/*
 * Holds the server configurations (connections) that a hardware manager reports, as one array that
 * stays null until it is set.
 */
package com.ibm.csm.common.hw.results;

import com.ibm.csm.common.hw.base.ServerConfig;

/**
 * The server configurations (connections) of the storage systems a hardware manager knows.
 */
public class ServerConfigResults extends CommandResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * Whatever array is passed in is stored and returned as it is.
	 */
	private ServerConfig[] serverConfig;

	public ServerConfigResults()
	{
		super();
	}

	public ServerConfigResults(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public ServerConfig[] getServerConfig()
	{
		return serverConfig;
	}

	public void setServerConfig(ServerConfig[] serverConfig)
	{
		this.serverConfig = serverConfig;
	}
}
