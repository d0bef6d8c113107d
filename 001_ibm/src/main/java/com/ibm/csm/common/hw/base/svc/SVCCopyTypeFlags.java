/*
 * Passes a volume-level command number, with or without options, to CopyTypeFlags. It is the base
 * of the SVC FlashCopy, path and remote copy flag classes.
 */
package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

/**
 * The command number and options of a copy command on volumes of an SVC system.
 */
public class SVCCopyTypeFlags extends CopyTypeFlags
{
	private static final long serialVersionUID = 1L;

	public SVCCopyTypeFlags(int command)
	{
		super(command);
	}

	public SVCCopyTypeFlags(int command, int[] options)
	{
		super(command, options);
	}
}
