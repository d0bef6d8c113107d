package com.ibm.ess.api.command.options;

/**
 * This is the only option value defined for sessions and devices.
 */
public interface XDCSessionsAndDevicesOptions {

	/**
	 * Option for the MultiTarget format.
	 */
	public static final int OPTION_MULTI_TARGET_FORMAT = 1;

}
