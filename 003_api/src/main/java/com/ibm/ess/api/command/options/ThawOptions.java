package com.ibm.ess.api.command.options;

/**
 * This is the only option value defined for thaw.
 */
public interface ThawOptions {
	
	/**
	 * Option value for thawing PPRC to FlashCopy.
	 */
	public static final int THAW_TO_FLASHCOPY=67;

}
