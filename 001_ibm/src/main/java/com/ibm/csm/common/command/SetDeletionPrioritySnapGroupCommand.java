/*
 * Offers the Set Priority command; note that its command name, unlike the other commands, contains
 * a space.
 */
package com.ibm.csm.common.command;

/**
 * The Set Priority command on a snapshot group.
 */
public class SetDeletionPrioritySnapGroupCommand extends SnapGroupCommand
{
	private static final long serialVersionUID = 1L;

	public SetDeletionPrioritySnapGroupCommand()
	{
		super("Set Priority");
	}
}
