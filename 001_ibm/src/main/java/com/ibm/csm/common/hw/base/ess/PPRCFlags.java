/*
 * Passes a PPRC command number, with or without an options array, to CopyTypeFlags; it adds no
 * fields.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

/**
 * The command number and options of an ESS PPRC (remote copy) command.
 */
public class PPRCFlags extends CopyTypeFlags
{
	private static final long serialVersionUID = 1L;

	public PPRCFlags(int command)
	{
		super(command);
	}

	public PPRCFlags(int command, int[] options)
	{
		super(command, options);
	}
}
