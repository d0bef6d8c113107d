/*
 * Keeps four strings that have no setters and are written only through the nested builder. The
 * builder starts from a success or a failure message, fills the fields by chained calls and then
 * returns the result from build.
 */
package com.ibm.csm.common.hw.results.xiv;

import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The system time read off an XIV storage system: date, time, daylight saving time and time zone.
 * Built with {@link XIVQueryTimeResultBuilder}.
 */
public class XIVQueryTimeResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	private String date;
	private String time;
	private String dst;
	private String timezone;

	public XIVQueryTimeResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public String getDate()
	{
		return date;
	}

	public String getTime()
	{
		return time;
	}

	public String getDst()
	{
		return dst;
	}

	public String getTimezone()
	{
		return timezone;
	}

	/**
	 * Builds a successful result with the time read, or a failed one with its message.
	 */
	public static class XIVQueryTimeResultBuilder
	{
		/**
		 * One result is created up front and each chained call writes straight into it, so build
		 * returns that same instance. Calling build twice, or a field method after build, changes
		 * a result already handed out.
		 */
		private final XIVQueryTimeResult result;

		private XIVQueryTimeResultBuilder(XIVQueryTimeResult result)
		{
			this.result = result;
		}

		public static XIVQueryTimeResultBuilder successful()
		{
			// Success uses the message key IWNH1000I with no inserts. A failed result leaves all
			// four strings null unless the caller sets them.
			return new XIVQueryTimeResultBuilder(new XIVQueryTimeResult("IWNH1000I", new String[0]));
		}

		public static XIVQueryTimeResultBuilder failed(String msgKey, String[] inserts)
		{
			return new XIVQueryTimeResultBuilder(new XIVQueryTimeResult(msgKey, inserts));
		}

		public XIVQueryTimeResultBuilder date(String date)
		{
			result.date = date;
			return this;
		}

		public XIVQueryTimeResultBuilder time(String time)
		{
			result.time = time;
			return this;
		}

		public XIVQueryTimeResultBuilder dst(String dst)
		{
			result.dst = dst;
			return this;
		}

		public XIVQueryTimeResultBuilder timezone(String timezone)
		{
			result.timezone = timezone;
			return this;
		}

		public XIVQueryTimeResult build()
		{
			return result;
		}
	}
}
