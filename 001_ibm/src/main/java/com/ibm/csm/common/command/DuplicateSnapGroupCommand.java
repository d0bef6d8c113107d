/*
 * Offers the snapshot group Duplicate command under the fixed command name Duplicate.
 */
package com.ibm.csm.common.command;

/**
 * The Duplicate command on a snapshot group.
 */
public class DuplicateSnapGroupCommand extends SnapGroupCommand
{
	private static final long serialVersionUID = 1L;

	public DuplicateSnapGroupCommand()
	{
		super("Duplicate");
	}
}
