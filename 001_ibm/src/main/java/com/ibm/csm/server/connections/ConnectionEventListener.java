package com.ibm.csm.server.connections;

import com.ibm.csm.server.openswap.comm.Packet;

/**
 * 
 * ConnectionEventListener allows you to listen for events for a particular connection.
 * 
 */

public interface ConnectionEventListener
{
	
	/**
	 * @param connection
	 * @param packet
	 */
	void event(final Connection connection, final Packet packet);

}
