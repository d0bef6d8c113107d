/*
 * Offers the snapshot group Disband command under the fixed command name Disband.
 */
package com.ibm.csm.common.command;

/**
 * The Disband command on a snapshot group.
 */
public class DisbandSnapGroupCommand extends SnapGroupCommand
{
	private static final long serialVersionUID = 1L;

	public DisbandSnapGroupCommand()
	{
		super("Disband");
	}
}
