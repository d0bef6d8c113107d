package com.ibm.csm.server.session.driver.internal;

/**
 * Measures a fixed duration from construction or the last restart(); hasTimedOut turns true once
 * it has fully elapsed, immediately for zero.
 */
public class Timeout {
	private long starttime;
	private long timeoutInMillis;
	
	public Timeout(long timeoutInMillis) {
		restart();
		this.timeoutInMillis = timeoutInMillis;
	}
	
	public void restart() {
		starttime = System.currentTimeMillis();
	}
	
	public long getDuration() {
		return timeoutInMillis;
	}
	
	public boolean hasTimedOut() {
		return System.currentTimeMillis() >= (starttime + timeoutInMillis);
	}
}
