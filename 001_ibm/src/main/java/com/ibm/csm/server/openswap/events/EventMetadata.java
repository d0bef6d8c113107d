package com.ibm.csm.server.openswap.events;

import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.openswap.comm.Packet;

/**
 * Contains the packet and metadata about the connection how the event happened from.
 * <P>
 * All events contain a {@link Packet}, the {@link Connection} the packet was sent on, and when the
 * event was received.
 */
public interface EventMetadata {
	/** The packet */
	Packet getPacket();
	
	/** The connection the packet was sent on */
	Connection getConnection();
	
	/** The time the packet was received */
	long getReceiptTimestamp();
}
