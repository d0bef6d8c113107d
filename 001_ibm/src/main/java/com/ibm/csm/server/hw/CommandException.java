package com.ibm.csm.server.hw;

import com.ibm.csm.common.hw.results.CommandResult;

/**
 * Class <code>CommandException</code> is a <code>HardwareException</code>
 * thrown if there is an error with a command or one of its <code>CommandResults</code>.
 * 
 */
public class CommandException extends HardwareException {
	private CommandResult[] commandResults = null;

	/**
	 * Constructor for <code>CommandException</code>.
	 * 
	 * @param msg the msg
	 * @param commandResults the results of an underlying command
	 */
	public CommandException(String msg, CommandResult[] commandResults) {
		// No hardware message key is given, only the plain text msg.
		super(null, msg);

		// The array is stored as passed, so later changes by the caller show through
		// commandResults(). A null array stays null.
		this.commandResults = commandResults;
	}
	
	/**
	 * @return results of underlying commands.
	 */
	public CommandResult[] commandResults() {
		return commandResults;
	}
}
