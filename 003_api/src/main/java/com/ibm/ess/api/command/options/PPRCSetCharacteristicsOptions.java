package com.ibm.ess.api.command.options;

/**
 * Pass exactly one of these two values in the options byte.
 */
public interface PPRCSetCharacteristicsOptions {

	/**
	 * Values for the options byte in set characteristics.
	 * Both are mutually exclusive - only pass in one.
	 */
	public static final int PPRC_SET_CHAR_OPTION_USE_RPFC = 10;
	public static final int PPRC_SET_CHAR_OPTION_RESET_USE_RPFC = 11;

}
