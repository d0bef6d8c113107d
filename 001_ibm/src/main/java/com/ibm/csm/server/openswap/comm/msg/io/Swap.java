package com.ibm.csm.server.openswap.comm.msg.io;

import com.ibm.csm.server.openswap.OpenSwapSession;
import com.ibm.csm.server.openswap.comm.MessageType;

/**
 * Represents the Swap I/O command.
 */
public class Swap extends IOCommand {
    /**
     * Constructs this command for the given session.
     */
    public Swap(OpenSwapSession session) {
        // Sent as SWAP_PG_RESUME_IO, not as a separate swap-only type.
        super(MessageType.SWAP_PG_RESUME_IO, session);
    }
}
