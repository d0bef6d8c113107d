package com.ibm.csm.server.ha.msg;

/**
 * Class <code>HaMessage</code> represents a possible HA message. HA messages
 * can be sent to start a command, report the results of a command, or report
 * data.
 * 
 */
public class HaMessage implements HaMsg {
	/**
	 * Message codes are grouped in blocks of 16 (0, 16, 32, 48, 64, 80, 112, 128, 144), with
	 * separate values 700, 777, 888 and 999. A new code must not reuse an existing value, because
	 * equality compares only the code.
	 */
	private static final long serialVersionUID = 19782346342580001L;

	/** message constant */
	public static final int MESSAGE_ACTIVE_MAKE_STANDBY = 0;
	/** message constant */
	public static final int MESSAGE_ACTIVE_ALLOW_STANDBY = 1;
	
	/** message constant */
	public static final int MESSAGE_STANDBY_MAKE_ACTIVE = 16;
	/** message constant */
	public static final int MESSAGE_STANDBY_ALLOW_ACTIVE = 17;
	
	/** message constant */
	public static final int MESSAGE_ACTIVE_TOO_MANY_STANDBYS = 32;
	/** message constant */
	public static final int MESSAGE_ACTIVE_IS_STANDBY_INSTEAD = 33;
	/** message constant */
	public static final int MESSAGE_ACTIVE_ALREADY_CONNECTED = 34;
	
	/** message constant */
	public static final int MESSAGE_STANDBY_NOT_CURRENT_ACTIVE = 48;
	/** message constant */
	public static final int MESSAGE_STANDBY_IS_ACTIVE_INSTEAD = 49;
	/** message constant */
	public static final int MESSAGE_STANDBY_ALREADY_CONNECTED = 50;
	/** message constant */
	public static final int MESSAGE_STANDBY_TOO_MANY_ACTIVES = 51;
	
	/** message constant */
	public static final int MESSAGE_ACTIVE_READY_FOR_SYNC = 64;
	/** message constant */
	public static final int MESSAGE_ACTIVE_SYNC_COMPLETE = 65;
	/** message constant */
	public static final int MESSAGE_ACTIVE_SYNC_FAILURE = 66;
	/** message constant */
	public static final int MESSAGE_ACTIVE_SYNCHRONIZED = 67;
	
	/** message constant */
	public static final int MESSAGE_STANDBY_SYNC_PENDING = 80;
	/** message constant */
	public static final int MESSAGE_STANDBY_READY_FOR_SYNC = 81;
	/** message constant */
	public static final int MESSAGE_STANDBY_SYNC_COMPLETE = 82;
	/** message constant */
	public static final int MESSAGE_STANDBY_SYNC_FAILURE = 83;
	
	/** message constant */
	public static final int MESSAGE_CONNECTION_ESTABLISHED = 112;
	/** message constant */
	public static final int MESSAGE_CONNECTION_SHUTDOWN = 113;
	/** message constant */
	public static final int MESSAGE_CONNECTION_READ_FAILURE = 114;
	/** message constant */
	public static final int MESSAGE_CONNECTION_WRITE_FAILURE = 115;
	/** message constant */
	public static final int MESSAGE_CLASS_FORMAT_FAILURE = 116;
	/** message constant */
	public static final int MESSAGE_SERVER_IS_A_STANDBY = 117;
	/** message constant */
	public static final int MESSAGE_SERVERS_ARE_SAME = 118;
	/** message constant */
	public static final int MESSAGE_SYNC_FAILURE = 119;
	/** message constant */
	public static final int MESSAGE_HA_DATABASE_QUERY_FAILURE = 120;
	/** message constant */
	public static final int MESSAGE_HA_DATABASE_UPDATE_FAILURE = 121;
	/** message constant */
	public static final int MESSAGE_HA_ACTIVE_QUEUE_FULL = 122;
	/** message constant */
	public static final int MESSAGE_HA_COMMAND_IN_PROGRESS = 123;
	
	/** message constant */
	public static final int MESSAGE_DB_FAILURE_SET_TRAN_LEVEL = 128;
	/** message constant */
	public static final int MESSAGE_DB_FAILURE_UPDATE_FAILED = 129;
	/** message constant */
	public static final int MESSAGE_DB_FAILURE_COMMIT_TRANS_FAILED = 130;
	/** message constant */
	public static final int MESSAGE_HW_MAPPING_UPDATE_FAILURE = 131;
	/** message constant */
	public static final int MESSAGE_HOST_CONN_UPDATE_FAILURE = 132;
	
	/** message constant */
	public static final int MESSAGE_CONNECTION_EST_FAILURE = 144;
	/** message constant */
	public static final int MESSAGE_CONNECTION_STATUS_PING = 145;
	
	/** message constant */
	public static final int MESSAGE_INVALID_HA_LICENSE = 700;
	
	/** message constant */
	public static final int MESSAGE_DB_SETUP_FAILURE = 777;
	
	/** message constant */
	public static final int MESSAGE_UNKNOWN_REQUEST = 888;
	/** message constant */
	public static final int MESSAGE_UNKNOWN_FAILURE = 999;
	
	/** reason code constant */
	public static final int REASON_CODE_NONE = 0;
	/** reason code constant */
	public static final int REASON_CODE_HA_SERVER_REMOVED = 1;
	/** reason code constant */
	public static final int REASON_CODE_HA_SERVER_TAKEOVER = 2;
	
	/**
	 * message identifies the message; reasonCode is extra detail that affects neither equals nor
	 * hashCode.
	 */
	private final int message;
	private final int reasonCode;
	
	/**
	 * Constructor for <code>HaMessage</code>.
	 * 
	 * @param message the message
	 */
	public HaMessage(int message) {
		// Defaults the reason to REASON_CODE_NONE, which toString then leaves out.
		this(message, REASON_CODE_NONE);
	}
	
	/**
	 * Constructor for <code>HaMessage</code>.
	 * 
	 * @param message the message
	 * @param reasonCode the reason code
	 */
	public HaMessage(int message, int reasonCode) {
		this.message = message;
		this.reasonCode = reasonCode;
	}

	/**
	 * @return the message
	 */
	public final int getMessage() {
		return message;
	}

	/**
	 * @return the reason code
	 */
	public final int getReasonCode() {
		return reasonCode;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public final String toString() {
		// Example: message 119 with reason 20 gives "MSG=119,RC=20"; with reason 0 it gives just
		// "MSG=119".
		StringBuffer str = new StringBuffer("MSG=");
		str.append(message);
		if (reasonCode != REASON_CODE_NONE) {
			str.append(",RC=").append(reasonCode);
		}
		return str.toString();
	}
	
	/**
	 * @see java.lang.Object#equals(Object)
	 */
	public final boolean equals(Object o) {
		// instanceof is also false for null. A subclass instance can equal a plain HaMessage with
		// the same code.
		if (!(o instanceof HaMessage)) {
			return false;
		}
		HaMessage obj = (HaMessage)o;
		// Only the code is compared, so two sync failures with different reasons are equal. These
		// methods are final, so subclasses cannot change this.
		return message == obj.message;
	}
	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	public final int hashCode() {
		// Consistent with equals, which looks only at the message code.
		return message;
	}
}
