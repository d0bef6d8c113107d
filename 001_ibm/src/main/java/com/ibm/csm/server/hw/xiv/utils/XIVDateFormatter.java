/*
 * Parses a "yyyy-MM-dd HH:mm:ss" timestamp as wall-clock time in the named time zone and returns
 * the matching Date. If the text cannot be parsed, it logs the exception and returns null.
 */
package com.ibm.csm.server.hw.xiv.utils;

import com.ibm.csm.server.log.RMLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class XIVDateFormatter
{
	private static final String CLASS = "XIVDateFormatter";

	private static final String XIV_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static Date convertDate(String time, String timeZone)
	{
		final String METHOD = "convertDate";
		// A new formatter is built on every call because its time zone is changed per call and
		// SimpleDateFormat keeps that state.
		SimpleDateFormat sdf = new SimpleDateFormat(XIV_TIME_FORMAT);
		Date d = null;
		try
		{
			// TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so an
			// unknown zone name shifts the result instead of failing.
			TimeZone tz = SimpleTimeZone.getTimeZone(timeZone);
			sdf.setTimeZone(tz);
			d = sdf.parse(time);
		}
		catch (ParseException pe)
		{
			RMLog.log.exception(CLASS, METHOD, pe);
		}

		return d;
	}
}
