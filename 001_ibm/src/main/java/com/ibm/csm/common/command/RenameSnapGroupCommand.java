/*
 * Offers the snapshot group Rename command under the fixed command name Rename.
 */
package com.ibm.csm.common.command;

/**
 * The Rename command on a snapshot group.
 */
public class RenameSnapGroupCommand extends SnapGroupCommand
{
	private static final long serialVersionUID = 1L;

	public RenameSnapGroupCommand()
	{
		super("Rename");
	}
}
