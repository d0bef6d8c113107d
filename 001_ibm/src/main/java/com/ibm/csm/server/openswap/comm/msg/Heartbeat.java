/*
 * Sends an empty HEARTBEAT packet over a connection and reports whether any reply came back,
 * recording the protocol version from the reply header.
 */
package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.openswap.comm.Header;
import com.ibm.csm.server.openswap.comm.MessageType;
import com.ibm.csm.server.openswap.comm.Packet;

/**
 * Heartbeat commands are used to determine if an OpenSwap daemon is alive.
 *
 */
public class Heartbeat implements Command<Boolean, Connection>{
    
    private int protocolVersionNumber;

    public Heartbeat() {
        // -1 marks that no reply has been seen; it keeps that value when the reply is null.
        this.protocolVersionNumber = -1;
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.csm.server.openswap.comm.msg.Command#execute(java.lang.Object)
     */
    @Override
    public Boolean execute(Connection connection) throws ConnectionException {
        Packet response = connection.send(new HeartbeatPacket());
        
        // A null reply counts as no daemon and returns false without touching the version.
        if (response == null) {
            return false;
        } else {
            Header head = response.getHeader();
            protocolVersionNumber = head.getProtocolVersion();
            return true;
        }
    }
    
    public static class HeartbeatPacket extends Packet {
        
        public HeartbeatPacket() {
            super(MessageType.HEARTBEAT, new byte[0]);
        }
    }

    public int getReturedVersionNumber() {
        return protocolVersionNumber;
    }

    @Override
    public ResponseCode getResponseCode() {
        // Always Success; the heartbeat result is carried by the Boolean from execute instead.
        return ResponseCode.Success;
    }
}
