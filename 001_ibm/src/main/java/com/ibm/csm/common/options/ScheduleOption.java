/*
 * Holds one Schedule choice, the minimum interval by default. It is set from a list position and
 * read back as the enum, which gives the name used on the XIV system and the interval in seconds.
 */
package com.ibm.csm.common.options;

/**
 * The schedule an XIV asynchronous mirror syncs by: the system's minimum interval, never, or a
 * fixed interval.
 */
public class ScheduleOption extends Options
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "SCHEDULE_TYPE";

	/**
	 * The schedules, with the name of the schedule on the XIV system and the interval in seconds.
	 */
	public static enum Schedule
	{
		/**
		 * setSchedule reads positions in this declaration order, so inserting or reordering
		 * constants changes which schedule a stored number means; NEVER has 0 seconds.
		 */
		MIN_INTERVAL("min_interval", 20),
		NEVER("never", 0),
		SEC_30("csm_sec_30", 30),
		MIN_1("csm_min_1", 60),
		MIN_2("csm_min_2", 120),
		MIN_5("csm_min_5", 300),
		MIN_10("csm_min_10", 600),
		MIN_15("csm_min_15", 900),
		MIN_30("csm_min_30", 1800),
		HOUR_1("csm_hour_1", 3600),
		HOUR_2("csm_hour_2", 7200),
		HOUR_3("csm_hour_3", 10800),
		HOUR_6("csm_hour_6", 21600),
		HOUR_8("csm_hour_8", 28800),
		HOUR_12("csm_hour_12", 43200);

		private final String schedule;
		private final int seconds;

		private Schedule(String schedule, int seconds)
		{
			this.schedule = schedule;
			this.seconds = seconds;
		}

		public String getSchedule()
		{
			return schedule;
		}

		public int getSeconds()
		{
			return seconds;
		}
	}

	private Schedule schedule = Schedule.MIN_INTERVAL;

	public ScheduleOption()
	{
		super(NAME, null);
	}

	public Schedule getSchedule()
	{
		return schedule;
	}

	/**
	 * @param schedule the position of the schedule in the list the GUI offers, which is the order of
	 * Schedule; an unknown position keeps the minimum interval
	 */
	public void setSchedule(int schedule)
	{
		Schedule[] all = Schedule.values();
		// Positions run 0 to 14: 3 gives MIN_1 at 60 seconds, while -1 or 15 fall back to
		// MIN_INTERVAL.
		this.schedule = (schedule >= 0 && schedule < all.length) ? all[schedule] : Schedule.MIN_INTERVAL;
	}
}
