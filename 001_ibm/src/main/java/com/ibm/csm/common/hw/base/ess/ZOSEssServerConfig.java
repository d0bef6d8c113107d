/*
 * Adds nothing to ServerConfig. Its separate type lets ZOSServerConfig hold the storage systems
 * behind a z/OS connection in a typed array, apart from those reached through an HMC.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.base.ServerConfig;

/**
 * A storage system reached through a z/OS host connection.
 */
public class ZOSEssServerConfig extends ServerConfig
{
	private static final long serialVersionUID = 1L;

	public ZOSEssServerConfig(String serverConfigName, String deviceName, String deviceElementID, String manufacturer,
			SiteLocation siteLocation, int serverState)
	{
		super(serverConfigName, deviceName, deviceElementID, manufacturer, siteLocation, serverState);
	}
}
