/*
 * Passes a command number, with or without an options array, straight to CopyTypeFlags; the class
 * adds no fields of its own.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

/**
 * The command number and options of an ESS FlashCopy command.
 */
public class FCFlags extends CopyTypeFlags
{
	private static final long serialVersionUID = 1L;

	public FCFlags(int command)
	{
		super(command);
	}

	/**
	 * Used when the command needs options; the array goes to CopyTypeFlags as passed.
	 */
	public FCFlags(int command, int[] options)
	{
		super(command, options);
	}
}
