/*
 * Accepts only a command number; unlike most sibling flag classes, there is no constructor that
 * takes an options array.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

/**
 * The command number (0 opens, 1 closes the hardware session on an LSS) and options of an ESS
 * manage session command.
 */
public class ManageSessionFlags extends CopyTypeFlags
{
	private static final long serialVersionUID = 1L;

	public ManageSessionFlags(int command)
	{
		super(command);
	}
}
