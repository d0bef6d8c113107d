/*
 * Immutable pair of a server name and a connection state code. ServerConfig keeps these in an
 * array, and its static getState and getStatus turn the code into names.
 */
package com.ibm.csm.common.hw.base;

import java.io.Serializable;

/**
 * The state of the connection that the high-availability (standby) server has to a storage
 * system. The state codes are those of ServerConfig.
 */
public class HAStorageSystemConnInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String serverName;
	private final int state;

	public HAStorageSystemConnInfo(String serverName, int state)
	{
		this.serverName = serverName;
		this.state = state;
	}

	public String getServerName()
	{
		return serverName;
	}

	public int getState()
	{
		return state;
	}
}
