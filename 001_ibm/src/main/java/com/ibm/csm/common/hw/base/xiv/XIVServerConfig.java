/*
 * Extends the generic server configuration with the XIV system object and the direct connection to
 * its primary node. Both are fixed at construction and only read afterwards.
 */
package com.ibm.csm.common.hw.base.xiv;

import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.replication.hw.XIV;
import com.ibm.replication.hw.conn.XIVDirectConnection;

/**
 * The connection to an XIV system: the system and the connection to its primary node.
 */
public class XIVServerConfig extends ServerConfig
{
	private static final long serialVersionUID = 1L;

	private final XIV storageSystem;
	private final XIVDirectConnection primaryNodeConnection;

	public XIVServerConfig(String serverConfigName, String deviceName, String deviceElementID, String manufacturer,
			SiteLocation siteLocation, int serverState, XIV storageSystem, XIVDirectConnection primaryNodeConnection)
	{
		// The naming, site and state values go unchanged to ServerConfig; only the last two
		// arguments are kept here.
		super(serverConfigName, deviceName, deviceElementID, manufacturer, siteLocation, serverState);
		this.storageSystem = storageSystem;
		this.primaryNodeConnection = primaryNodeConnection;
	}

	public XIV getStorageSystem()
	{
		return storageSystem;
	}

	public XIVDirectConnection getPrimaryNodeConnection()
	{
		return primaryNodeConnection;
	}
}
