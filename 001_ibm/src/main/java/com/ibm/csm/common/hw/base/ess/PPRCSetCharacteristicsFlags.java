/*
 * Three constructors feed CopyTypeFlags: the no-argument one fixes command 0, and the other two
 * pass a command number with or without options.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

/**
 * The command number and options of an ESS PPRC set characteristics command.
 */
public class PPRCSetCharacteristicsFlags extends CopyTypeFlags
{
	private static final long serialVersionUID = 1L;

	/**
	 * Flags with command 0, whose options alone say what the command sets.
	 */
	public PPRCSetCharacteristicsFlags()
	{
		super(0);
	}

	/**
	 * Use this when the command number itself, not command 0 with options, says what is to be set.
	 */
	public PPRCSetCharacteristicsFlags(int command)
	{
		super(command);
	}

	public PPRCSetCharacteristicsFlags(int command, int[] options)
	{
		super(command, options);
	}
}
