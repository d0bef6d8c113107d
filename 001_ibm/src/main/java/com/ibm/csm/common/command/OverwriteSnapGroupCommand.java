/*
 * Offers the snapshot group Overwrite command under the fixed command name Overwrite.
 */
package com.ibm.csm.common.command;

/**
 * The Overwrite command on a snapshot group.
 */
public class OverwriteSnapGroupCommand extends SnapGroupCommand
{
	private static final long serialVersionUID = 1L;

	public OverwriteSnapGroupCommand()
	{
		super("Overwrite");
	}
}
