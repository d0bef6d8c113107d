package com.ibm.csm.server.hw.ess;

/**
 * For use when checking a command's return code(s) to determine if a command
 * should be re-driven
 */
public class ESSCommandRetry {
	private boolean retry;
	private long sleepTimeMS;
	private boolean queryLSSConfig;

	public ESSCommandRetry(boolean retry, long sleepTimeMS) {
		this.retry = retry;
		this.sleepTimeMS = sleepTimeMS;
	}

	public ESSCommandRetry(long sleepTimeMS) {
		this(true, sleepTimeMS);
	}

	/**
	 * No retry and a zero sleep; merging this into another retry changes nothing.
	 */
	public ESSCommandRetry() {
		this(false, 0);
	}

	public boolean isRetry() {
		return retry;
	}

	public void setRetry(boolean retry) {
		this.retry = retry;
	}
	
	public boolean isQueryLSSConfig() {
		return queryLSSConfig;
	}

	public void setQueryLSSConfig(boolean queryLSSConfig) {
		this.queryLSSConfig = queryLSSConfig;
	}

	public long getSleepTime() {
		return sleepTimeMS;
	}

	public void setSleepTime(long sleepTime) {
		this.sleepTimeMS = sleepTime;
	}

	/**
	 * Keeps the stronger request: retry if either asks, the longer sleep, and the LSS query if
	 * either asks. Only this object is changed, so shared constants passed as other stay intact.
	 */
	public ESSCommandRetry merge(ESSCommandRetry other) {
		this.retry = this.retry || other.retry;
		this.sleepTimeMS = Math.max(this.sleepTimeMS, other.sleepTimeMS);
		this.queryLSSConfig |= other.queryLSSConfig; // queryLSSConfig true if any other queryLSSConfig is true
		return this;
	}
}
