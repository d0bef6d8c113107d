/*
 * Extends the common ServerConfig values with six more that are set once in the constructor and
 * only read afterwards. Nothing here checks them, so the cluster state integers keep whatever
 * codes the caller supplies. An HmcServerConfig holds instances of this class in its array of
 * systems.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.base.ServerConfig;

/**
 * A storage system reached through an HMC: the states of its two clusters, whether it can and
 * does run the PST copier, and whether the HMC knows and supports its exportable configuration.
 */
public class HmcEssServerConfig extends ServerConfig
{
	private static final long serialVersionUID = 1L;

	/**
	 * One state code per cluster, stored as given with no range check; the two clusters are
	 * reported separately, so one can differ from the other.
	 */
	private final int cluster0_state;
	private final int cluster1_state;
	/**
	 * Capability and current use are kept as two separate flags, so a system can be capable
	 * without having the copier enabled.
	 */
	private final boolean pstCapable;
	private final boolean pstEnabled;
	/**
	 * Known and supported are separate flags, so a caller can tell an unanswered question from a
	 * negative answer.
	 */
	private final boolean exportableConfigKnown;
	private final boolean exportableConfigSupported;

	public HmcEssServerConfig(String serverConfigName, String deviceName, String deviceElementID, String manufacturer,
			SiteLocation siteLocation, int serverState,
			int cluster0_state, int cluster1_state, boolean pstCapable, boolean pstEnabled, boolean exportableConfigKnown,
			boolean exportableConfigSupported)
	{
		super(serverConfigName, deviceName, deviceElementID, manufacturer, siteLocation, serverState);
		this.cluster0_state = cluster0_state;
		this.cluster1_state = cluster1_state;
		this.pstCapable = pstCapable;
		this.pstEnabled = pstEnabled;
		this.exportableConfigKnown = exportableConfigKnown;
		this.exportableConfigSupported = exportableConfigSupported;
	}

	public int getCluster0_state()
	{
		return cluster0_state;
	}

	public int getCluster1_state()
	{
		return cluster1_state;
	}

	/**
	 * These accessors use the get prefix, while the exportable config accessors use is.
	 */
	public boolean getPstCapable()
	{
		return pstCapable;
	}

	public boolean getPstEnabled()
	{
		return pstEnabled;
	}

	public boolean isExportableConfigKnown()
	{
		return exportableConfigKnown;
	}

	public boolean isExportableConfigSupported()
	{
		return exportableConfigSupported;
	}
}
