package com.ibm.csm.server.ha.msg;

/**
 * An instance of class <code>HaSyncFailureMsg</code> is sent when there has
 * been a failure in the HA synchronization between the active server and the
 * standby server.
 * 
 * @see HaMessage
 */
public final class HaSyncFailureMsg extends HaMessage {
	/**
	 * Reason codes start at 16, above the HaMessage reason codes 0 to 2.
	 * REASON_CODE_PROPERTY_SETTING_FAILURE shares 24 with the heartbeat code, so a receiver cannot
	 * tell the two apart.
	 */
	private static final long serialVersionUID = 1913789265640001L;

	/** reason code constant */
	public static final int REASON_CODE_ACTIVE_UPDATE_OVERFLOW = 16;
	/** reason code constant */
	public static final int REASON_CODE_ACTIVE_QUERY_FAILED = 17;
	/** reason code constant */
	public static final int REASON_CODE_STANDBY_CMDFILE_PARSE_FAILED = 18;
	/** reason code constant */
	public static final int REASON_CODE_STANDBY_CMDFILE_NOTFOUND = 19;
	/** reason code constant */
	public static final int REASON_CODE_STANDBY_SQL_UPDATE_FAILED = 20;
	/** reason code constant */
	public static final int REASON_CODE_STANDBY_STATUS_DB_FAILED = 21;
	/** reason code constant */
	public static final int REASON_CODE_STANDBY_RESTARTED = 22;
	/** reason code constant */
	public static final int REASON_CODE_INTERNAL_ERROR_EXCEPTION = 23;
	/** reason code constant */
	public static final int REASON_CODE_HEARTBEAT_SETTING_FAILURE = 24;
	/** reason code constant, same value as REASON_CODE_HEARTBEAT_SETTING_FAILURE */
	public static final int REASON_CODE_PROPERTY_SETTING_FAILURE = REASON_CODE_HEARTBEAT_SETTING_FAILURE;
	
	/**
	 * Constructs a new <code>HaSyncFailureMsg</code>.
	 * 
	 * @param reasonCode the reason code
	 */
	public HaSyncFailureMsg(int reasonCode) {
		// Generic sync failure, code 119, not tied to either server.
		super(MESSAGE_SYNC_FAILURE, reasonCode);
	}
	
	/**
	 * Constructs a new <code>HaSyncFailureMsg</code>.
	 * 
	 * @param isLocalActive if local server is active
	 * @param reasonCode the reason code
	 */
	public HaSyncFailureMsg(boolean isLocalActive, int reasonCode) {
		// Picks the side-specific code: 66 when the local server is active, 83 when it is standby.
		super(isLocalActive ?
				MESSAGE_ACTIVE_SYNC_FAILURE :
					MESSAGE_STANDBY_SYNC_FAILURE,
					reasonCode);
	}
	
	/**
	 * Constructs a new <code>HaSyncFailureMsg</code>.
	 * 
	 * @param message the message
	 * @param reasonCode the reason code
	 */
	public HaSyncFailureMsg(int message, int reasonCode) {
		// The message is used as given, so it may be something other than a sync failure code.
		super(message, reasonCode);
	}
}
