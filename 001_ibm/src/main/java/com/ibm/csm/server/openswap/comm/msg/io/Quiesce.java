package com.ibm.csm.server.openswap.comm.msg.io;

import com.ibm.csm.server.openswap.OpenSwapSession;
import com.ibm.csm.server.openswap.comm.MessageType;

/**
 * Represents the Quiesce I/O command.
 */
public class Quiesce extends IOCommand {
    /**
     * Constructs this command for the given session.
     */
    public Quiesce(OpenSwapSession session) {
        // Sent with the QUIESCE_IO message type.
        super(MessageType.QUIESCE_IO, session);
    }
}
