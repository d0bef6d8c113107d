/*
 * Checked exception that pairs a failure message with the HWCmdResult of the hardware command, so
 * catchers can inspect that result.
 */
package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.hw.results.HWCmdResult;

public class CommandFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	private HWCmdResult	result	= null;
	
	public CommandFailedException( String message, HWCmdResult result ) {
		super(message);
		
		this.result	= result;
	}

	public HWCmdResult getCommandResult() {
		return result;
	}

}
