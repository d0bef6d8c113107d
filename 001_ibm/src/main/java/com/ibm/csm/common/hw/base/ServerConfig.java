/*
 * Base for the settings of a device connection. The name, device name, device element ID,
 * manufacturer, site and state code are fixed at construction. The feature list and the
 * high-availability server connection states can change later. The static getState and getStatus
 * map any code to a label, and the instance versions apply them to this object's own state.
 */
package com.ibm.csm.common.hw.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import com.ibm.csm.common.SiteLocation;

/**
 * The configuration of a connection to a storage device (or to a server that manages devices)
 * and its connection state. State codes: 0 connected, 1 disconnected, 2 connecting, 21
 * degraded, anything else unknown.
 */
public abstract class ServerConfig implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final int STATE_CONNECTED = 0;
	public static final int STATE_DISCONNECTED = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_DEGRADED = 21;
	/**
	 * -1 has no case of its own in the switches below; like any unlisted code, it falls to the
	 * default and gives Unknown.
	 */
	public static final int STATE_UNKNOWN = -1;

	private final String serverConfigName;
	private final String deviceName;
	private final String deviceElementID;
	private final String manufacturer;
	private final SiteLocation siteLocation;
	private final int serverState;
	/**
	 * Starts empty and has no setter; getFeatures returns this live list, so features are added
	 * through that getter.
	 */
	private final Collection<String> features = new ArrayList<String>();
	/**
	 * Starts as an empty array, not null, so callers can loop over it without a check unless a
	 * setter later passes null.
	 */
	private HAStorageSystemConnInfo[] haStorageSystemConnInfo = new HAStorageSystemConnInfo[0];

	protected ServerConfig(String serverConfigName, String deviceName, String deviceElementID, String manufacturer,
			SiteLocation siteLocation, int serverState)
	{
		this.serverConfigName = serverConfigName;
		this.deviceName = deviceName;
		this.deviceElementID = deviceElementID;
		this.manufacturer = manufacturer;
		this.siteLocation = siteLocation;
		this.serverState = serverState;
	}

	/**
	 * @return the connection state name of a state code
	 */
	public static String getState(int state)
	{
		switch (state)
		{
			case STATE_CONNECTED:
				return "Connected";
			case STATE_DISCONNECTED:
				return "Disconnected";
			case STATE_CONNECTING:
				return "Connecting";
			case STATE_DEGRADED:
				return "Degraded";
			default:
				return "Unknown";
		}
	}

	/**
	 * @return the connection status (the severity the GUI shows) of a state code
	 */
	public static String getStatus(int state)
	{
		// Differs from getState only for connecting (Pending) and degraded (Warning); for example,
		// code 21 gives Degraded and Warning, and code 5 gives Unknown for both.
		switch (state)
		{
			case STATE_CONNECTED:
				return "Connected";
			case STATE_DISCONNECTED:
				return "Disconnected";
			case STATE_CONNECTING:
				return "Pending";
			case STATE_DEGRADED:
				return "Warning";
			default:
				return "Unknown";
		}
	}

	public String getServerConfigName()
	{
		return serverConfigName;
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public String getDeviceElementID()
	{
		return deviceElementID;
	}

	public String getManufacturer()
	{
		return manufacturer;
	}

	public SiteLocation getSiteLocation()
	{
		return siteLocation;
	}

	public int getServerState()
	{
		return serverState;
	}

	public String getState()
	{
		return getState(serverState);
	}

	public String getStatus()
	{
		return getStatus(serverState);
	}

	public Collection<String> getFeatures()
	{
		return features;
	}

	public HAStorageSystemConnInfo[] getHAStorageSystemConnInfo()
	{
		return haStorageSystemConnInfo;
	}

	public void setHAStorageSystemConnInfo(HAStorageSystemConnInfo[] haStorageSystemConnInfo)
	{
		this.haStorageSystemConnInfo = haStorageSystemConnInfo;
	}

	@Override
	public String toString()
	{
		// Shows the state name, not the numeric code.
		return getClass().getSimpleName() + "[" + serverConfigName + ", " + deviceName + ", " + getState() + "]";
	}
}
