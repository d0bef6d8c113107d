/*
 * Extends ServerConfig with the host connection's ID, display and proxy names, the native-or-IP
 * flag, and the storage systems behind the connection. Every field is set once in the constructor
 * and only read after that. A null array of systems becomes an empty array, so readers can loop
 * over it directly.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.base.ServerConfig;

/**
 * The connection to a z/OS host (native or over IP, possibly through a proxy) and the storage
 * systems reached through it.
 */
public class ZOSServerConfig extends ServerConfig
{
	private static final long serialVersionUID = 1L;

	/**
	 * Identifies the host connection; it is stored as given and never checked.
	 */
	private final int connectionID;
	private final ZOSEssServerConfig[] essConfigs;
	private final String displayName;
	private final String proxyName;
	/**
	 * The field and its accessor share the name isNative.
	 */
	private final boolean isNative;

	public ZOSServerConfig(String serverConfigName, String deviceName, String deviceElementID, String manufacturer,
			SiteLocation siteLocation, int serverState,
			int connectionID, ZOSEssServerConfig[] essConfigs, String displayName, String proxyName, boolean isNative)
	{
		super(serverConfigName, deviceName, deviceElementID, manufacturer, siteLocation, serverState);
		this.connectionID = connectionID;
		// A null array becomes an empty one, so getEssConfigs never returns null. A non-null array
		// is kept as passed, not copied.
		this.essConfigs = (essConfigs == null) ? new ZOSEssServerConfig[0] : essConfigs;
		this.displayName = displayName;
		this.proxyName = proxyName;
		this.isNative = isNative;
	}

	/**
	 * @return the name of the connection with the host name, or null
	 */
	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * @return the name of the proxy the connection goes through, or null
	 */
	public String getProxyName()
	{
		return proxyName;
	}

	/**
	 * @return true for a native connection from the z/OS system the server runs on, false for an IP one
	 */
	public boolean isNative()
	{
		return isNative;
	}

	/**
	 * @return the ID of the host connection (its ConnectionDescriptor's ID)
	 */
	public int getConnectionID()
	{
		return connectionID;
	}

	/**
	 * Returns the stored array itself, so writes into it change this object.
	 */
	public ZOSEssServerConfig[] getEssConfigs()
	{
		return essConfigs;
	}
}
