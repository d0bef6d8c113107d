/*
 * Extends ServerConfig with the address, port, user name and state code of each of two clusters,
 * all fixed at construction. The common fields go to the base constructor first. The overall
 * serverState stays a separate value, and nothing here derives it from the cluster states or the
 * cluster states from it.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.base.ServerConfig;

/**
 * The direct connection to an ESS storage system through the addresses of its two clusters; a
 * state per cluster.
 */
public class ESSServerConfig extends ServerConfig
{
	private static final long serialVersionUID = 1L;

	private final String cluster0_IpAddress;
	private final int cluster0_portNumber;
	/**
	 * Only a user name is kept for each cluster.
	 */
	private final String cluster0_username;
	/**
	 * Kept apart from the base serverState, so a cluster's code can differ from the overall state
	 * that getState and getStatus report.
	 */
	private final int cluster0_state;
	private final String cluster1_IpAddress;
	private final int cluster1_portNumber;
	private final String cluster1_username;
	private final int cluster1_state;

	public ESSServerConfig(String serverConfigName, String deviceName, String deviceElementID, String manufacturer,
			SiteLocation siteLocation, int serverState,
			String cluster0_IpAddress, int cluster0_portNumber, String cluster0_username, int cluster0_state,
			String cluster1_IpAddress, int cluster1_portNumber, String cluster1_username, int cluster1_state)
	{
		super(serverConfigName, deviceName, deviceElementID, manufacturer, siteLocation, serverState);
		this.cluster0_IpAddress = cluster0_IpAddress;
		this.cluster0_portNumber = cluster0_portNumber;
		this.cluster0_username = cluster0_username;
		this.cluster0_state = cluster0_state;
		this.cluster1_IpAddress = cluster1_IpAddress;
		this.cluster1_portNumber = cluster1_portNumber;
		this.cluster1_username = cluster1_username;
		this.cluster1_state = cluster1_state;
	}

	public String getCluster0_IpAddress()
	{
		return cluster0_IpAddress;
	}

	public int getCluster0_portNumber()
	{
		return cluster0_portNumber;
	}

	public String getCluster0_username()
	{
		return cluster0_username;
	}

	public int getCluster0_state()
	{
		return cluster0_state;
	}

	public String getCluster1_IpAddress()
	{
		return cluster1_IpAddress;
	}

	public int getCluster1_portNumber()
	{
		return cluster1_portNumber;
	}

	public String getCluster1_username()
	{
		return cluster1_username;
	}

	public int getCluster1_state()
	{
		return cluster1_state;
	}
}
