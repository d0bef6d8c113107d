/*
 * Stand-in for the PST copier daemon library (outside code): a heat map transfer that failed; the
 * constants are the result codes a transfer reports (0 = done).
 */
package com.ibm.storage.ess.et.sldt;

public class DS8KDataXferException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int SOURCE_CONNECTION_FAILED = 1;
	public static final int TARGET_CONNECTION_FAILED = 2;
	public static final int TARGET_NOT_IN_DEVICE_LIST = 3;
	public static final int DATA_TRANSFER_TIME_OUT = 300;

	private final int errorCode;

	public DS8KDataXferException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
