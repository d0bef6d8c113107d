/*
 * Carries the system clock of an SVC storage system as a command result, next to the message key
 * and inserts the base class holds.
 */
package com.ibm.csm.common.hw.results.svc;

import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The system clock read off an SVC storage system.
 */
public class SVCClockResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until setSystemClock is called, because neither constructor sets it.
	 */
	private String systemClock;

	public SVCClockResult()
	{
		super();
	}

	public SVCClockResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public String getSystemClock()
	{
		return systemClock;
	}

	public void setSystemClock(String systemClock)
	{
		this.systemClock = systemClock;
	}
}
