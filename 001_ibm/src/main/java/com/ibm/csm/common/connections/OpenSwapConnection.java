/*
 * Descriptor of Open HyperSwap hosts; it starts as TYPE_UNKNOWN and only overrides the open
 * systems support flag.
 */
package com.ibm.csm.common.connections;

import java.net.InetSocketAddress;

/**
 * The connection to an open systems host (AIX) that runs Open HyperSwap. Its type becomes AIX
 * once the host answered the first heartbeat.
 */
public class OpenSwapConnection extends ConnectionDescriptor
{
	private static final long serialVersionUID = 1L;

	public OpenSwapConnection()
	{
		super(TYPE_UNKNOWN);
	}

	public OpenSwapConnection(InetSocketAddress socketAddress)
	{
		super(TYPE_UNKNOWN, socketAddress);
	}

	/**
	 * Marks this kind of connection as valid for open systems hosts.
	 */
	@Override
	public boolean isSupportedOnOpenSystems()
	{
		return true;
	}
}
