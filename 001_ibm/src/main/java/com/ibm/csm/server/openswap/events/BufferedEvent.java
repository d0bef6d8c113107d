package com.ibm.csm.server.openswap.events;

import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.openswap.comm.Packet;

/**
 * A buffered event from an OpenSwap Connection.
 * <p>
 * All events contain a {@link Packet}, the {@link Connection} the packet was sent on, and when the
 * event was received.
 */
public class BufferedEvent implements EventMetadata {
    /** The packet */
    private final Packet packet;
    
    /** The connection the packet was sent on */
    private final Connection connection;
    
    /** The time the packet was received */
    private final long timestamp;
    
    /**
     * Constructs this buffered event using the given packet and the connection that the packet was
     * sent on. The time stamp recorded will represent when this object was instantiated.
     * @param packet The packet.
     * @param connection The connection.
     */
    public BufferedEvent(Packet packet, Connection connection) {
        // Neither packet nor connection is null-checked.
        this.packet = packet;
        this.connection = connection;
        // This is the wall-clock time at construction. EventBuffer orders events by it, so a clock
        // adjustment can reorder them.
        this.timestamp = System.currentTimeMillis();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Connection getConnection() {
        return this.connection;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Packet getPacket() {
        return this.packet;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public long getReceiptTimestamp() {
        return this.timestamp;
    }
}
