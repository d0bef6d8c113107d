/*
 * Offers the snapshot group Delete command, whose command name is the fixed string Delete.
 */
package com.ibm.csm.common.command;

/**
 * The Delete command on a snapshot group.
 */
public class DeleteSnapGroupCommand extends SnapGroupCommand
{
	private static final long serialVersionUID = 1L;

	public DeleteSnapGroupCommand()
	{
		super("Delete");
	}
}
