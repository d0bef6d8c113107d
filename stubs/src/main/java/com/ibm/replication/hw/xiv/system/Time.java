/*
 * Stand-in for the XIV client API (a device client library): the system's clock as it prints it.
 */
package com.ibm.replication.hw.xiv.system;

public class Time {
	private final String date;
	private final String time;
	private final String timeZone;
	private final String daylightSavingsTime;

	public Time(String date, String time, String timeZone, String daylightSavingsTime) {
		this.date = date;
		this.time = time;
		this.timeZone = timeZone;
		this.daylightSavingsTime = daylightSavingsTime;
	}

	/** @return yyyy-MM-dd */
	public String getDate() {
		return date;
	}

	/** @return HH:mm:ss */
	public String getTime() {
		return time;
	}

	/** @return the time zone id, for example Europe/Berlin */
	public String getTimeZone() {
		return timeZone;
	}

	/** @return yes if daylight saving time is in force */
	public String getDaylightSavingsTime() {
		return daylightSavingsTime;
	}
}
