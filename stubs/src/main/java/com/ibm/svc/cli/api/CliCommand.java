/*
 * Stand-in for the SVC CLI API (a device client library): one CLI command line, as the cluster's
 * SSH shell takes it (for example "svctask mkfcmap -source vd0 -target vd1").
 */
package com.ibm.svc.cli.api;

public class CliCommand {
	private final String commandLine;

	public CliCommand(String commandLine) {
		this.commandLine = commandLine.trim();
	}

	public String getCommandLine() {
		return commandLine;
	}

	/**
	 * @return the command itself without its parameters, for example "svcinfo lscluster"
	 */
	public String getCommandName() {
		String[] words = commandLine.split("\\s+");
		if (words.length > 1 && (words[0].equals("svcinfo") || words[0].equals("svctask"))) {
			return words[0] + " " + words[1];
		}
		return words[0];
	}

	/**
	 * Builds the result of this command from the cluster's answer; queries return their own result
	 * types.
	 */
	protected CliResult createResult(int returnCode, String output, String error) {
		return new CliResult(returnCode, output, error);
	}

	@Override
	public String toString() {
		return commandLine;
	}
}
