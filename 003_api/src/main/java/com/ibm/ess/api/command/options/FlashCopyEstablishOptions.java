package com.ibm.ess.api.command.options;

/**
 * Option codes for FlashCopy establish. The values are not contiguous, and there are no constants
 * for gaps such as 12 to 16 or 29 to 30.
 */
public interface FlashCopyEstablishOptions {

	public static final int FC_OPTION_FLASH_COPY_FREEZE = 10;
	public static final int FC_OPTION_FLASH_COPY_RESTART = 11;
	public static final int FC_OPTION_ACCEL_DESTAGE_MODE = 17;
	public static final int FC_OPTION_ADVANCED_FLASH_COPY = 18;
	public static final int FC_OPTION_VOLUME_TYPE = 19;
	public static final int FC_OPTION_NOCOPY = 20;
	public static final int FC_OPTION_NO_ONLINE_TARGET = 21;
	public static final int FC_OPTION_DESTAGE_AND_DISCARD = 22;
	public static final int FC_OPTION_START_CHANGE_RECORDING = 23;
	public static final int FC_OPTION_INHIBIT_TARGET_WRITES = 24;
	public static final int FC_OPTION_PERSISTENT_FC = 25;
	/**
	 * Has the same value, 26, as FC_BYTE_PRESERVE_MIRROR, which is a byte rather than an option
	 * code, so a bare 26 is ambiguous.
	 */
	public static final int FC_OPTION_ALLOW_TARGET_AS_PPRC_PRIMARY = 26;
	public static final int FC_OPTION_EXTENDED_FORMAT = 27;
	public static final int FC_OPTION_RESTORE_FUNCTION = 28;
	public static final int FC_OPTION_FULL_VOLUME_RELATION = 31;
	/**
	 * Codes from 194 up exceed 127, so they come back negative if held in a Java byte.
	 */
	public static final int FC_OPTION_REVERTIBLE = 194;
	public static final int FC_OPTION_INHIBIT_SOURCE_WRITES = 195;
	public static final int FC_OPTION_FAST_REVERSE_RESTORE = 197;
	public static final int FC_OPTION_PERMIT_SPACE_EFFICIENT_TARGET = 198;
	public static final int FC_OPTION_FAIL_FC_SPACE_EFF_OUT_OF_SPACE = 199;
	public static final int FC_OPTION_START_CHANGE_RECORDING_TYPE2 = 202;
	public static final int FC_OPTION_CONT_ESTABLISHED_CHNG_RECORDING = 203;
	/** Byte for specifying F/C target volumes preserve synchronous mirror with source */
	public static final int FC_BYTE_PRESERVE_MIRROR = 26;
	/** Value to keep the FlashCopy option from preserving a synchronous mirror */
	public static final int FC_OPTION_PRESERVE_MIRROR_NO = 208;
	/** Value to specify that the user prefers to preserve a synchronous mirror for target volumes */
	public static final int FC_OPTION_PRESERVE_MIRROR_PREFERRED = 209;
	/** Value to specify that the user must preserve a synchronous mirror for target volumes */
	public static final int FC_OPTION_PRESERVE_MIRROR_REQUIRED = 210;

}
