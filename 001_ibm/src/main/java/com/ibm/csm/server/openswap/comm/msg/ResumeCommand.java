package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.server.openswap.HSConfigPair;
import com.ibm.csm.server.openswap.OpenSwapSession;
import com.ibm.csm.server.openswap.comm.MessageType;

/**
 * Handles the OpenSwap message that instructs either OpenSwap agent to 
 * resume I/O processing after a prior host quiesce I/O message has been issued. 
 */
public class ResumeCommand extends IOCommand {

	/**
	 * Creates a new IO command instance to remove the host quiesce of I/O processing on 
	 * the Hyperswap pair. 
	 * @param session Session w/in Open Swap
	 */
	public ResumeCommand(final OpenSwapSession<HSConfigPair> session) {
		super(session, MessageType.RESUME_IO);
	}

	@Override
	protected boolean checkResponseType(final MessageType messageType) {
		// Only RESUME_IO_RSP is taken as the reply to the RESUME_IO request this command sends.
		return messageType == MessageType.RESUME_IO_RSP;
	}

	@Override
	public String getIOCommandErrorMsgKey() {
		// Message key reported when the resume command fails.
		return "IWNR5539E";
	}
}
