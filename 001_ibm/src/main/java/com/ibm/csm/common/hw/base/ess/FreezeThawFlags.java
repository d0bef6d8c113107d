/*
 * Hands a command number, and optionally an options array, to CopyTypeFlags unchanged; the type
 * alone sets freeze and thaw commands apart from the others.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

/**
 * The command number and options of an ESS freeze or thaw (consistency group created) command.
 */
public class FreezeThawFlags extends CopyTypeFlags
{
	private static final long serialVersionUID = 1L;

	public FreezeThawFlags(int command)
	{
		super(command);
	}

	public FreezeThawFlags(int command, int[] options)
	{
		super(command, options);
	}
}
