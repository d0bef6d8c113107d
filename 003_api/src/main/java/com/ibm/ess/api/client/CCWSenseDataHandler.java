package com.ibm.ess.api.client;

public abstract class CCWSenseDataHandler {

	/**
	 * The length in 4-byte intervals of the sense data response for a given
	 * command, per volume.
	 */
	public static final int SENSE_DATA_INT_LENGTH = 8;

	/**
	 * The length in bytes of the sense data response for a given command, per
	 * volume.
	 */
	public static final int SENSE_DATA_BYTE_LENGTH = SENSE_DATA_INT_LENGTH * 4;

	/**
	 * Both constructors ignore their arguments. The constants hold the same values as those in
	 * CCWReturn.
	 */
	public CCWSenseDataHandler(int returnCode, byte[] responseData) {
	}

	public CCWSenseDataHandler(int returnCode) {
	}
	
}
