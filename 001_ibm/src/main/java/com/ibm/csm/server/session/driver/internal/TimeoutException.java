package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.hw.results.CommandResult;

/**
 * Timeout failure whose CommandResult carries the timeout in milliseconds as its only insert.
 */
public class TimeoutException extends CommandFailedException {
	private static final long serialVersionUID = 1L;
	
	private long timeoutInMillis;
	
	public TimeoutException(final String message, long timeoutInMillis) {
		super(message, new CommandResult("IWNH1003E", new String[] {Long.toString(timeoutInMillis)}));
		this.timeoutInMillis = timeoutInMillis;
	}
	
	public long getTimeoutInMillis() {
		return timeoutInMillis;
	}
	
	/**
	 * For example, 90000 ms gives "1.50". The decimal separator follows the default locale.
	 */
	public String getTimeoutInMinutes() {
		double minutes = (double)getTimeoutInMillis()/60000;
		return String.format("%.2f", minutes);
	}
}
