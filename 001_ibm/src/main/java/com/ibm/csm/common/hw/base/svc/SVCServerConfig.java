/*
 * Adds to ServerConfig the values needed to reach an SVC family cluster, all set once in the
 * constructor. A null list of cluster element IDs becomes an empty array. getClusterElementID
 * picks the device element ID first and falls back to the first listed cluster.
 */
package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;

/**
 * The connection to an SVC family cluster: its address, port and user, the device type and the
 * element IDs of the clusters reached through it (type:CLUSTER:address).
 */
public class SVCServerConfig extends ServerConfig
{
	private static final long serialVersionUID = 1L;

	private final String serverLocation;
	private final int portNumber;
	private final String username;
	private final String svcType;
	private final String[] clusterElementIDs;

	public SVCServerConfig(String serverConfigName, String deviceName, String deviceElementID, String manufacturer,
			SiteLocation siteLocation, int serverState, String serverLocation, int portNumber, String username, String svcType,
			String[] clusterElementIDs)
	{
		super(serverConfigName, deviceName, deviceElementID, manufacturer, siteLocation, serverState);
		this.serverLocation = serverLocation;
		this.portNumber = portNumber;
		this.username = username;
		this.svcType = svcType;
		// A null array becomes an empty one, so getClusterElementIDs never returns null and
		// indexing below can use length safely. A non-null array is kept as passed, not copied.
		this.clusterElementIDs = (clusterElementIDs == null) ? new String[0] : clusterElementIDs;
	}

	/**
	 * @return the address of the cluster, the last field of a cluster element ID
	 */
	public static String getClusterIPFromElementID(String elementID)
	{
		// Only the last field is kept, so the number of fields before it does not matter.
		String[] parts = elementID.split(SVCECConstants.stringSeparator());
		return parts[parts.length - 1];
	}

	public String getServerLocation()
	{
		return serverLocation;
	}

	public int getPortNumber()
	{
		return portNumber;
	}

	public String getUsername()
	{
		return username;
	}

	public String getSvcType()
	{
		return svcType;
	}

	public String[] getClusterElementIDs()
	{
		return clusterElementIDs;
	}

	/**
	 * @return the element ID of the cluster: the device element ID, or the first cluster of the connection
	 */
	public String getClusterElementID()
	{
		// The device element ID takes priority, whenever it is not null.
		if (getDeviceElementID() != null)
		{
			return getDeviceElementID();
		}
		// Falls back to the first listed cluster, or null when there is neither a device element
		// ID nor any cluster.
		return clusterElementIDs.length > 0 ? clusterElementIDs[0] : null;
	}
}
