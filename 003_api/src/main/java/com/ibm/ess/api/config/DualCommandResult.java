/*
 * Immutable holder filled once by the constructor; nothing here derives the overall code from the
 * two cluster codes. The response array is stored and returned as given, without a copy, so a
 * caller that changes it changes the result.
 */
package com.ibm.ess.api.config;

/**
 * Result of an operation sent to both clusters of a storage system: the overall return code, the
 * return code of each cluster and the response data.
 */
public class DualCommandResult {

	private final int returnCode;
	private final int returnCodeCluster0;
	private final int returnCodeCluster1;
	private final byte[] responseData;

	public DualCommandResult(int returnCode, int returnCodeCluster0, int returnCodeCluster1, byte[] responseData) {
		this.returnCode = returnCode;
		this.returnCodeCluster0 = returnCodeCluster0;
		this.returnCodeCluster1 = returnCodeCluster1;
		this.responseData = responseData;
	}

	/**
	 * The overall return code; 0 means success.
	 */
	public final int getReturnCode() {
		return returnCode;
	}

	public final int getReturnCodeCluster0() {
		return returnCodeCluster0;
	}

	public final int getReturnCodeCluster1() {
		return returnCodeCluster1;
	}

	public final byte[] getResponseData() {
		return responseData;
	}
}
