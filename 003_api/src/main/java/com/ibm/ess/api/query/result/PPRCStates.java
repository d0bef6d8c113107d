/*
 * Holds plain int constants, with no enum or lookup method, in four groups: PPRC pair states, FB
 * codes, PPRC volume modes and path status codes. The groups reuse the same small numbers, so a
 * value such as 2 means something different in each group and must be read against the group that
 * matches the field it came from. PPRCQueryResult.getRelationships compares a relationship's copy
 * state against the pair-state group.
 */
package com.ibm.ess.api.query.result;

/**
 * The Class PPRCStates.
 */
public class PPRCStates {
		
	/** PPRC pair states. */
	public static final int STATE_PAIR_NONE = 0;

	/**
	 * Pair states after STATE_PAIR_NONE run without gaps from 1 to 16. When the copy state equals
	 * STATE_PAIR_NONE, PPRCQueryResult.getRelationships returns null instead of a one-element
	 * array, or throws ResultFormatException if reading the secondary SSID fails.
	 */
	public static final int STATE_COPY_PENDING = 1;
	
	public static final int STATE_FULL_DUPLEX = 2;
	
	public static final int STATE_COPY_SUSPENDED_HOST_TO_PRIMARY = 3;
	
	public static final int STATE_COPY_SUSPENDED_HOST_TO_SECONDARY = 4;

	public static final int STATE_COPY_SUSPENDED_BY_PRIMARY_CU = 5;
	
	public static final int STATE_COPY_SUSPENDED_BY_CU_INTERNAL = 6;
	
	public static final int STATE_COPY_SUSPENDED_BY_SECONDARY_CU = 7;
	
	public static final int STATE_COPY_SUSPENDED_DUE_SECONDARY = 8;
	
	public static final int STATE_COPY_SUSPENDED_DUE_CONTROLLER = 9;
	
	public static final int STATE_COPY_SUSPENDED_DUE_FREEZE = 10;
	
	public static final int STATE_VOLUME_NOT_PRESENT = 11;
	
	public static final int STATE_REMOTE_FLASH_COPY_FAILED = 12;
	
	public static final int STATE_PENDING_DUE_TO_FLASH = 13;
	
	public static final int STATE_SUSPENDED_DUE_TO_OUT_OF_SPACE = 14;
	
	public static final int STATE_SUSPENDED_DUE_TO_GM_PAUSE_WITH_CONSISTENCY = 15;
	
	public static final int STATE_PPRC_MULTI_TARGET_INCREMENTAL_RESYNC_PAIR = 16;
	
	/** FB codes. */
	public static final int FB_CODE_LUN_RESERVED = 1;
	
	/**
	 * FB codes start at 1 and, unlike the other three groups, have no zero constant, so a zero
	 * read for this kind of field matches no name here.
	 */
	public static final int FB_CODE_LUN_NOT_INSTALLED = 2;
	
	public static final int FB_CODE_LUN_IS_PROGRESS = 3;
	
	public static final int FB_CODE_LUN_LONG_BUSY = 4;
	
	public static final int FB_CODE_LUN_IS_ACTIVE = 5;
	
	public static final int FB_CODE_HARDWARE_ERROR = 6;
	
	public static final int FB_CODE_START_UNIT = 7;
	
	public static final int FB_CODE_WRITE_FORMAT_FAILED = 8;
	
	/** PPRC volume modes. */
	public static final int PPRC_VOLUME_STATE_SYNC_MODE = 0;
	
	public static final int PPRC_VOLUME_STATE_XD_MODE = 1;
	
	public static final int PPRC_VOLUME_STATE_UNDEFINED = 2;
	
	public static final int PPRC_VOLUME_STATE_NOT_USED = 3;
	
	public static final int PPRC_VOLUME_STATE_ASYNC_MODE = 4;
	
	public static final int PPRC_VOLUME_STATE_XD_FIRST_PASS_MODE = 5;
	
	
	/** Path status codes. */
	public static final int PATH_STATUS_NO_PATH = 0;
	
	public static final int PATH_STATUS_ESCON_ESTABLISHED = 1;
	
	public static final int PATH_STATUS_INITIALIZE_FAILED = 2;

	public static final int PATH_STATUS_TIME_OUT = 3;
	
	public static final int PATH_STATUS_NO_PRIMARY_RESOURCES_AVAILABLE = 4;
	
	public static final int PATH_STATUS_NO_SECONDARY_RESOURCES_AVAILABLE = 5;
	
	public static final int PATH_STATUS_SEQUENCE_NUMBER_MISMATCH = 6;
	
	public static final int PATH_STATUS_SSID_NUMBER_MISMATCH = 7;
	
	public static final int PATH_STATUS_ESCON_LINK_OFFLINE = 8;
	
	public static final int PATH_STATUS_ESTABLISHED_FAILED = 9;
	
	public static final int PATH_STATUS_COULD_NOT_CONVERT_TO_CHANNEL_MODE = 10;
	
	public static final int PATH_STATUS_RESERVED_STK = 11;
	
	/**
	 * Path status values jump from 11 to 16 here: no constant covers 12 through 15, so code that
	 * maps a raw status to a name must handle those values itself.
	 */
	public static final int PATH_STATUS_CONFIGURATION_ERROR = 16;

	public static final int PATH_STATUS_RESERVED_1 = 17;
	
	public static final int PATH_STATUS_RESERVED_2 = 18;
	
	public static final int PATH_STATUS_FIBRE_CHANNEL_ESTABLISHED = 19;

	public static final int PATH_STATUS_FIBRE_CHANNEL_LINK_DOWN = 20;
	
	public static final int PATH_STATUS_FIBRE_CHANNEL_RETRY_EXCEEDED = 21;
	
	public static final int PATH_STATUS_FIBRE_CHANNEL_SECONDARY_ADAPTER_INCAPABLE = 22;
	
	public static final int PATH_STATUS_FIBRE_CHANNEL_SECONDARY_ADAPTER_UNAVAILABLE = 23;
	
	public static final int PATH_STATUS_FIBRE_CHANNEL_PRIMARY_LOGIN_EXCEEEDED = 24;
	
	public static final int PATH_STATUS_FIBRE_CHANNEL_SECONDARY_LOGIN_EXCEEDED = 25;
	
	/**
	 * This is the largest path status; any higher value has no named constant.
	 */
	public static final int PATH_STATUS_FIBRE_CHANNEL_NOT_CONFIGURED = 26;
	
}
