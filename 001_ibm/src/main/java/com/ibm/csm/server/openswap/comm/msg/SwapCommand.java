package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.server.openswap.HSConfigPair;
import com.ibm.csm.server.openswap.OpenSwapSession;
import com.ibm.csm.server.openswap.comm.MessageType;

/**
 * Handles the OpenSwap message that instructs the agent to swap the session and resume I/O processing.
 */
public class SwapCommand extends IOCommand {

	/**
	 * Creates a new IO command instance to remove the host quiesce of I/O processing on 
	 * the Hyperswap and enable I/O processing on secondary volumes  of PPRC pairs.
	 * @param session Session w/in Open Swap
	 */
	public SwapCommand(final OpenSwapSession<HSConfigPair> session) {
		super(session, MessageType.SWAP_PG_RESUME_IO);
	}

	@Override
	protected boolean checkResponseType(final MessageType messageType) {
		// Only SWAP_PG_RESUME_IO_RSP is taken as the reply to the SWAP_PG_RESUME_IO request.
		return messageType == MessageType.SWAP_PG_RESUME_IO_RSP;
	}

	@Override
	public String getIOCommandErrorMsgKey() {
		// Differs from the resume key IWNR5539E, so a failed swap can be told apart from a failed
		// resume.
		return "IWNR5540E";
	}
}
