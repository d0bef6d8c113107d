/*
 * Stand-in for the PST copier daemon library (outside code): a device could not be reached;
 * error code 1 user or password refused, 2 HMC not reachable, 3 device not managed by the HMC.
 */
package com.ibm.storage.ess.et.sldt;

public class DeviceConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int AUTHENTICATION_FAILED = 1;
	public static final int HMC_UNREACHABLE = 2;
	public static final int DEVICE_NOT_FOUND = 3;

	private final int errorCode;

	public DeviceConnectionException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
