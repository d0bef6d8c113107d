/*
 * Passes a consistency group command number, with or without options, to CopyTypeFlags. It is the
 * base of the FlashCopy and remote copy group flag classes.
 */
package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

/**
 * The command number and options of a command on an SVC consistency group.
 */
public class CGFlags extends CopyTypeFlags
{
	private static final long serialVersionUID = 1L;

	public CGFlags(int command)
	{
		super(command);
	}

	public CGFlags(int command, int[] options)
	{
		super(command, options);
	}
}
