package com.ibm.csm.server.openswap.comm.msg.io;

import com.ibm.csm.server.openswap.OpenSwapSession;
import com.ibm.csm.server.openswap.comm.MessageType;

/**
 * Represents the Resume I/O command.
 */
public class Resume extends IOCommand {
    /**
     * Constructs this command for the given session.
     */
    public Resume(OpenSwapSession session) {
        // Sent with the RESUME_IO message type.
        super(MessageType.RESUME_IO, session);
    }
}
