/*
 * Offers the snapshot group Lock command under the fixed name Lock.
 */
package com.ibm.csm.common.command;

/**
 * The Lock command on a snapshot group.
 */
public class LockSnapGroupCommand extends SnapGroupCommand
{
	private static final long serialVersionUID = 1L;

	public LockSnapGroupCommand()
	{
		super("Lock");
	}
}
