/*
 * Formats and parses command, pair and message timestamps. getFormattedDate and parseFormattedDate
 * share one millisecond pattern, so text written by one can be read back by the other. The two
 * insert methods each pass their own pattern to appendDate, which adds the date as the last
 * message insert.
 */
package com.ibm.csm.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers shared by the server and the GUI. Command timestamps travel between them as
 * strings in one format, so that each side can read back what the other wrote.
 */
public class RMUtil
{
	/** The format of command and pair timestamps, with milliseconds and zone offset. */
	public static final String FORMATTED_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSSZ";

	private static final String MESSAGE_DATE_PATTERN = "yyyy-MM-dd HH:mm:ssZ";

	private RMUtil()
	{
	}

	/** @return the current time as a formatted timestamp */
	public static String getFormattedDate()
	{
		return getFormattedDate(new Date());
	}

	/** @return the date as a formatted timestamp, null for null */
	public static String getFormattedDate(Date date)
	{
		// A new SimpleDateFormat is built on every call because that class is not thread-safe, and
		// no shared instance is kept.
		return date == null ? null : new SimpleDateFormat(FORMATTED_DATE_PATTERN).format(date);
	}

	/**
	 * @return the date of a timestamp written by getFormattedDate, or null when the text is null,
	 *         empty or not such a timestamp (for example "n/a")
	 */
	public static Date parseFormattedDate(String timestamp)
	{
		if (timestamp == null || timestamp.trim().isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat(FORMATTED_DATE_PATTERN).parse(timestamp.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * @return the inserts of a message followed by the date the message is about (now when
	 *         baseDate is null), to seconds
	 */
	public static String[] insertDate(String[] inserts, Date baseDate)
	{
		return appendDate(inserts, baseDate, MESSAGE_DATE_PATTERN);
	}

	/** Same as insertDate, with the date to milliseconds. */
	public static String[] insertDateWithMillis(String[] inserts, Date baseDate)
	{
		return appendDate(inserts, baseDate, FORMATTED_DATE_PATTERN);
	}

	private static String[] appendDate(String[] inserts, Date baseDate, String pattern)
	{
		// A null inserts array counts as empty. Two inserts give a three-element result with the
		// date at index 2, and null gives a one-element array holding only the date; the input
		// array is never changed.
		int n = (inserts == null) ? 0 : inserts.length;
		String[] result = new String[n + 1];
		if (n > 0) {
			System.arraycopy(inserts, 0, result, 0, n);
		}
		result[n] = new SimpleDateFormat(pattern).format(baseDate == null ? new Date() : baseDate);
		return result;
	}
}
