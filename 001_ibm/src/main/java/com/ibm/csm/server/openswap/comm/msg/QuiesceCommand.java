/*
 * Specializes IOCommand to send a QUIESCE_IO request for one session and accept only the matching
 * response type.
 */
package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.server.openswap.HSConfigPair;
import com.ibm.csm.server.openswap.OpenSwapSession;
import com.ibm.csm.server.openswap.comm.MessageType;

/**
 * Command sent to the IO daemon when attempting to quiesce IO
 * 
 */
public class QuiesceCommand extends IOCommand {

    public QuiesceCommand(OpenSwapSession<HSConfigPair> session) {
        // The request body, a session name header and a direction, is built by
        // IOCommand.createPacket.
        super(session, MessageType.QUIESCE_IO);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.csm.server.openswap.comm.msg.IOCommand#checkResponseType(com.ibm.csm.server.openswap.comm.MessageType)
     */
    @Override
    protected boolean checkResponseType(MessageType messageType) {
        // Any other type makes parseResponsePacket throw UnexpectedMessageException.
        return (messageType == MessageType.QUIESCE_IO_RSP);
    }

    /* (non-Javadoc)
     * @see com.ibm.csm.server.openswap.comm.msg.IOCommand#getIOCommandErrorMsgKey()
     */
    @Override
    public String getIOCommandErrorMsgKey() {
        return "IWNR5538E";
    }
}
