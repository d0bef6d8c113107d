/*
 * Stand-in for the XIV client API (a device client library): the system refused a command; the
 * command result is the system's completion code, for example CONS_GROUP_DOES_NOT_EXIST.
 */
package com.ibm.replication.hw.xiv;

public class XIVCommandException extends XIVException {
	private static final long serialVersionUID = 1L;
	private final String commandResult;

	public XIVCommandException(String commandResult) {
		super("Command failed: " + commandResult);
		this.commandResult = commandResult;
	}

	public String getCommandResult() {
		return commandResult;
	}
}
