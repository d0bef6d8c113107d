package com.ibm.csm.server.openswap;

import com.ibm.csm.server.openswap.comm.msg.CheckHyperswapAction;

/**
 * A class that represents the logic needed to check whether HyperSwap-by-event
 * action needs to be taken. 
 */
public class HyperswapByEventLogic {

	private OpenSwapSequenceEngine engine;
	private CheckHyperswapAction checkHyperswapAction;

	public HyperswapByEventLogic(OpenSwapSequenceEngine sequenceEngine, 
								 CheckHyperswapAction message) {
		this.engine = sequenceEngine;
		this.checkHyperswapAction = message;
	}

	/**
	 * This is the main method to check whether the CSM server should do anything
	 * with this event that has been received.
	 * 
	 * @return boolean
	 */
	public boolean takeAction() {
		// Cheapest check first; events for another session are ignored before the engine state is
		// read.
		if (this.isForDifferentSession()) {
			return false;
		}

		// No swap is started while a load is in progress.
		if (this.engine.isLoadInProgress()) {
			return false;
		}

		if (this.engine.getStatus().isDisabled()) {
			return false;
		}

		/*
		 * This message was addressed to this sequence engine's session, no
		 * load is in progress and the engine is not disabled, so swap is
		 * allowed to proceed.
		 */
		return true;
	}

	/**
	 * This method will return true if the checkHyperswapAction is for a different session,
	 * judged by comparing the session names.
	 * 
	 * returns true if they are different, false otherwise.
	 */
	public boolean isForDifferentSession() {
		// Exact, case-sensitive comparison of the session names.
		return !(this.engine.getSession().getName()).equals(this.checkHyperswapAction.getSessionName());
	}

}
