/*
 * Offers the snapshot group Unlock command under the fixed command name Unlock.
 */
package com.ibm.csm.common.command;

/**
 * The Unlock command on a snapshot group.
 */
public class UnlockSnapGroupCommand extends SnapGroupCommand
{
	private static final long serialVersionUID = 1L;

	public UnlockSnapGroupCommand()
	{
		super("Unlock");
	}
}
