/*
 * Fixes the z/OS descriptor's type to ZOS_IP and allows its settings to be updated.
 */
package com.ibm.csm.common.connections;

import java.net.InetSocketAddress;

/**
 * The connection to a z/OS host over IP, with the user and password the host accepts.
 */
public class ZOSIPConnectionDescriptor extends ZOSConnectionDescriptor
{
	private static final long serialVersionUID = 1L;

	public static final String TYPE_ZOS_IP = "ZOS_IP";

	public ZOSIPConnectionDescriptor()
	{
		super(TYPE_ZOS_IP);
	}

	public ZOSIPConnectionDescriptor(InetSocketAddress socketAddress, PasswordAuthentication authentication)
	{
		super(TYPE_ZOS_IP, socketAddress);
		// setAuthentication is inherited from ConnectionDescriptor.
		setAuthentication(authentication);
	}

	public ZOSIPConnectionDescriptor(ConnectionDescriptor other)
	{
		// The type becomes ZOS_IP whatever the other descriptor's type is; the sysplex and system
		// names carry over only from a z/OS descriptor.
		super(TYPE_ZOS_IP, other);
	}

	/**
	 * Updates are allowed for IP connections.
	 */
	@Override
	public boolean updatesAllowed()
	{
		return true;
	}
}
