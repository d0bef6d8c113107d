package com.ibm.csm.server.openswap.comm;

import com.ibm.csm.server.connections.ConnectionException;

/**
 * <p>
 * Exception thrown when an unexpected message is read from a connection.
 * </p>
 */
public class UnexpectedMessageException extends ConnectionException {
    private static final long serialVersionUID = 1L;
    private final Packet packet;

    public UnexpectedMessageException(String msgID, Packet packet) {
        // Passes no connection descriptor. The offending packet is kept so callers can inspect it.
        super(null, msgID);
        this.packet = packet;
    }

    public Packet getPacket() {
        return packet;
    }
}
