/*
 * Offers command 0 with no options, or a command with options; there is no constructor for a
 * command number alone.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

/**
 * The command number and options of an ESS Global Mirror session command.
 */
public class SessionFlags extends CopyTypeFlags
{
	private static final long serialVersionUID = 1L;

	public SessionFlags()
	{
		super(0);
	}

	public SessionFlags(int command, int[] options)
	{
		super(command, options);
	}
}
