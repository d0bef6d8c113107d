package com.ibm.ess.api.command.options;

public interface PauseTerminateAXDCOptions {

	/**
	 * Values used in the options array passed in for pause and terminate session.
	 */
	public static final int OPTION_ISSUE_TO_SLAVE = 5;
	
	/**
	 * Command codes 22 to 24 sit next to option values 5 and 25, so no value here may repeat.
	 */
	public static final int COMMAND_PAUSE_SESSION = 22;
	public static final int COMMAND_TERMINATE_SESSION = 23;
	public static final int COMMAND_FORCE_TERMINATE_SESSION = 24;
	public static final int OPTION_PAUSE_WITH_CONSISTENCY = 25;
	
}
