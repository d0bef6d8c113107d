/*
 * Adds the HMC's two addresses and their states, the login user, and the systems reached through
 * the HMC to the common ServerConfig values. All fields are set once in the constructor. A null
 * array of systems is replaced with an empty one, so readers of the array need no null check.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.base.ServerConfig;

/**
 * The connection to an HMC (a main one and an optional secondary one) and the storage systems
 * reached through it.
 */
public class HmcServerConfig extends ServerConfig
{
	private static final long serialVersionUID = 1L;

	private final String hmcMainAddress;
	private final int hmcMainState;
	/**
	 * The secondary address and state sit beside the main ones; nothing requires the secondary to
	 * be set.
	 */
	private final String hmcSecondaryAddress;
	private final int hmcSecondaryState;
	private final String username;
	private final HmcEssServerConfig[] hmcEssServerConfigs;

	public HmcServerConfig(String serverConfigName, String deviceName, String deviceElementID, String manufacturer,
			SiteLocation siteLocation, int serverState,
			String hmcMainAddress, int hmcMainState, String hmcSecondaryAddress, int hmcSecondaryState, String username,
			HmcEssServerConfig[] hmcEssServerConfigs)
	{
		super(serverConfigName, deviceName, deviceElementID, manufacturer, siteLocation, serverState);
		this.hmcMainAddress = hmcMainAddress;
		this.hmcMainState = hmcMainState;
		this.hmcSecondaryAddress = hmcSecondaryAddress;
		this.hmcSecondaryState = hmcSecondaryState;
		this.username = username;
		// A null array becomes an empty one. A non-null array is kept as passed, not copied, so
		// later writes by the caller show through here.
		this.hmcEssServerConfigs = (hmcEssServerConfigs == null) ? new HmcEssServerConfig[0] : hmcEssServerConfigs;
	}

	public String getHmcMainAddress()
	{
		return hmcMainAddress;
	}

	public int getHmcMainState()
	{
		return hmcMainState;
	}

	public String getHmcSecondaryAddress()
	{
		return hmcSecondaryAddress;
	}

	public int getHmcSecondaryState()
	{
		return hmcSecondaryState;
	}

	public String getUsername()
	{
		return username;
	}

	/**
	 * Returns the stored array itself. Writing into it changes this object's contents even though
	 * the field is final.
	 */
	public HmcEssServerConfig[] getHmcEssServerConfigs()
	{
		return hmcEssServerConfigs;
	}
}
