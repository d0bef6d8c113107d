/*
 * Accepts only a command number. No constructor takes an options array, so any options must be set
 * through CopyTypeFlags.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

/**
 * The command number (0 adds, 1 removes the volumes as members of a hardware session) and options
 * (4: the volume list in MT format) of an ESS manage session members command.
 */
public class ManageSessionMemberFlags extends CopyTypeFlags
{
	private static final long serialVersionUID = 1L;

	public ManageSessionMemberFlags(int command)
	{
		super(command);
	}
}
