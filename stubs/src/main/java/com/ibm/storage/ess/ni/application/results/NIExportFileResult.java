/*
 * Stand-in for the HMC client library (outside code): one configuration data file the HMC
 * exported into the directory it was given.
 */
package com.ibm.storage.ess.ni.application.results;

public class NIExportFileResult {

	private final boolean successful;
	private final String resultType;
	private final String relativeFileName;
	private final String timeStamp;

	public NIExportFileResult(boolean successful, String resultType, String relativeFileName, String timeStamp) {
		this.successful = successful;
		this.resultType = resultType;
		this.relativeFileName = relativeFileName;
		this.timeStamp = timeStamp;
	}

	public boolean isSuccessful() {
		return successful;
	}

	/** "pokable" or "ics". */
	public String getResultType() {
		return resultType;
	}

	public String getRelativeFileName() {
		return relativeFileName;
	}

	/** When the data was taken; null when the storage system gave no time. */
	public String getTimeStamp() {
		return timeStamp;
	}

	public String toString() {
		return resultType + ": " + relativeFileName + " successful = " + successful + " at " + timeStamp;
	}
}
