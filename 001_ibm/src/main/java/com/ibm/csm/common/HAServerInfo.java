/*
 * Describes one HA server as a value passed between servers and clients. Host name, address and
 * role are fixed at creation, while ports and state can change afterwards. Role and state are
 * turned into numbers and text through the tables in HAConstants.
 */
package com.ibm.csm.common;

import java.io.Serializable;

/**
 * Describes one server of a high availability pair: its address, its role, its state and ports.
 */
public class HAServerInfo implements Serializable, HAConstants
{
	private static final long serialVersionUID = 1L;

	private final String serverHostName;
	private final String serverIpAddress;
	private final String serverRole;
	private int serverPort;
	private int guiHttpsPort;
	/**
	 * Starts as disconnected (0) until setHaState runs.
	 */
	private int haState = HA_STATE_DISCONNECTED;

	public HAServerInfo(String serverHostName, String serverIpAddress, String serverRole, Integer serverPort, Integer guiHttpsPort)
	{
		this.serverHostName = serverHostName;
		this.serverIpAddress = serverIpAddress;
		this.serverRole = serverRole;
		// A null port becomes 0; the same holds for the HTTPS port below.
		this.serverPort = serverPort == null ? 0 : serverPort.intValue();
		this.guiHttpsPort = guiHttpsPort == null ? 0 : guiHttpsPort.intValue();
	}

	public String getServerHostName()
	{
		return serverHostName;
	}

	public String getServerIpAddress()
	{
		return serverIpAddress;
	}

	public String getServerRole()
	{
		return serverRole;
	}

	/** @return the index of the role in SERVER_ROLE_STRING_ARRAY, the unknown role if it is not there */
	public int getServerRoleInteger()
	{
		for (int i = 0; i < SERVER_ROLE_STRING_ARRAY.length; i++) {
			// Case is ignored, so standby gives 1; a null role matches no entry.
			if (SERVER_ROLE_STRING_ARRAY[i].equalsIgnoreCase(serverRole)) {
				return i;
			}
		}
		// Falls back to the last entry, UNKNOWN (2).
		return SERVER_ROLE_STRING_ARRAY.length - 1;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setHaPort(int port)
	{
		// Sets the port that getServerPort returns.
		this.serverPort = port;
	}

	public int getGuiHTTPSPort()
	{
		return guiHttpsPort;
	}

	public void setGuiHttpsPort(int port)
	{
		this.guiHttpsPort = port;
	}

	public int getHaState()
	{
		return haState;
	}

	public void setHaState(int haState)
	{
		this.haState = haState;
	}

	/** @return the text of the state, as the alerts and the GUI show it */
	public String getHaStatus()
	{
		// Codes outside 0 to 8, such as -1 or 9, give Unknown instead of an array index error.
		return (haState >= 0 && haState < HA_STATE_STRING_ARRAY.length) ? HA_STATE_STRING_ARRAY[haState] : "Unknown";
	}

	@Override
	public String toString()
	{
		// Example: host h, address a, port 9, role ACTIVE and state 1 give h(a):9 role=ACTIVE
		// state=Synchronized.
		return serverHostName + "(" + serverIpAddress + "):" + serverPort + " role=" + serverRole + " state=" + getHaStatus();
	}
}
