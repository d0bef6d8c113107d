/*
 * Stand-in for the XIV client API (a device client library): the interval of a schedule that drives the copies of asynchronous mirrors.
 */
package com.ibm.replication.hw.xiv.mirroring;


public final class Interval {
	private final int seconds;

	private Interval(int seconds) {
		this.seconds = seconds;
	}

	public static Interval getInterval(int seconds) {
		return new Interval(seconds);
	}

	public int getSeconds() {
		return seconds;
	}
}
