/*
 * A hardware-layer result type that adds no state. It only passes the message key, inserts and
 * optional base date up to the common command result.
 */
package com.ibm.csm.common.hw.results;

import com.ibm.csm.common.results.CmdResult;

import java.util.Date;

/**
 * The result of a command or query that the hardware layers run against a storage system.
 */
public class HWCmdResult extends CmdResult
{
	private static final long serialVersionUID = 1L;

	public HWCmdResult()
	{
		super();
	}

	public HWCmdResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public HWCmdResult(String msgKey, String[] inserts, Date baseDate)
	{
		super(msgKey, inserts, baseDate);
	}
}
