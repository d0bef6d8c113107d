package com.ibm.csm.server.openswap.comm.msg.io;

import com.ibm.csm.server.openswap.OpenSwapSession;
import com.ibm.csm.server.openswap.comm.MessageType;
import com.ibm.csm.server.openswap.comm.ProtocolConstants;

/**
 * Common parent class for commands that affect IO.
 */
public abstract class IOCommand implements ProtocolConstants {
    private OpenSwapSession session = null;

    /**
     * Constructs this command with a session.
     */
    protected IOCommand(MessageType type, OpenSwapSession session) {
        this.session = session;
    }
    
    /**
     * Builds the command data from the session name and direction.
     */
    public byte[] getData() {
        // Produces two newline-terminated lines: "_SESSION_=" plus the session name, then the
        // direction's message value.
        StringBuffer buffer = new StringBuffer();
        buffer
            .append("_SESSION_=").append(session.getName()).append("\n")
            .append(session.getDirection().messageValue()).append("\n");

        // Encoded with the platform default charset. A null session fails here, not in the
        // constructor.
        return buffer.toString().getBytes();
    }
}
