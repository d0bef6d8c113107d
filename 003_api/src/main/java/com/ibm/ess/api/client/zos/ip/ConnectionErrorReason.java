package com.ibm.ess.api.client.zos.ip;

/**
 * Enum that indicates type of errors that can occur.
 *
 */
public enum ConnectionErrorReason {
	/**
	 * Each value is distinct, so fromInt finds at most one match.
	 */
	NATIVE_LIBRARY_MALLOC_FAILED(-101),
	CONNECTED(-5),
	CONNECTING(-4),
	NATIVE_LIBRARY_THROWABLE(-3), 
	NATIVE_LIBRARY_LINK_ERROR(-1), 
	CLOSED(0), 
	UNKNOWN_HOST(1), 
	IO_WRITE_EXCEPTION(2), 
	IO_READ_EXCEPTION(3), 
	UNKNOWN(4),
	UPDATING(5),
	RECONNECTING(6),
	AUTHENTICATION_ERROR(7),
	CONNECTION_FAILED(8),
	PATH_NOT_ACCESSIBLE(9),
	PATH_NOW_ACCESSIBLE(10),
	SDM_DUPLICATE_INSTANCE(900),
	SDM_RECONNECT_ATTEMPT(913),
	SDM_RACF_ERROR(912),
	SDM_ALREADY_SHUTDOWN(926),
	SDM_ABEND(999);
	
	
	private int value;
	
	ConnectionErrorReason(int value){
		this.value=value;
	}

	/**
	 * Returns the integer value that represents the state
	 * @return The integer as defined in this enum
	 */
	public int getValue() {
		return value;
	}
	
	/**
	 * Returns the ConnectionErrorReason enumerated item associated with specified integer,
	 * or UNKNOWN if none matches.
	 * @param value
	 * @return
	 */
	public static ConnectionErrorReason fromInt(int value) {
		for (ConnectionErrorReason status : values()) {
			if (status.getValue() == value) return status;
		}
		// Unmatched codes map to UNKNOWN; for example, fromInt(-2).getValue() returns 4, not -2.
		return UNKNOWN;
	}
}
