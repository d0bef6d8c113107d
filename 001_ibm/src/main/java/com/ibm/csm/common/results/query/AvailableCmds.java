/*
 * Lists the user commands available to a session and exposes them by name; the text form prints
 * those names.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.results.CmdResult;

import java.util.Date;

/**
 * The user commands a session can run in its current state.
 */
public class AvailableCmds extends CmdResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * Kept non-null: it starts empty and the setter turns null into an empty array, so
	 * getAvailCmds needs no null check.
	 */
	private UserCommand[] availCmdObjs = new UserCommand[0];

	public AvailableCmds()
	{
		super();
	}

	public AvailableCmds(String msgKey, String[] inserts, Date baseDate)
	{
		super(msgKey, inserts, baseDate);
	}

	public void setAvailCmdObjs(UserCommand[] availCmdObjs)
	{
		this.availCmdObjs = (availCmdObjs == null) ? new UserCommand[0] : availCmdObjs;
	}

	/**
	 * @return the names of the available commands
	 */
	public String[] getAvailCmds()
	{
		// One name per command, in the same order; no commands give an empty array.
		String[] names = new String[availCmdObjs.length];
		for (int i = 0; i < names.length; i++)
			names[i] = availCmdObjs[i].getName();
		return names;
	}

	@Override
	protected String additionalToString()
	{
		return java.util.Arrays.toString(getAvailCmds());
	}
}
