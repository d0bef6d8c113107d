/*
 * Passes a remote copy command number, with or without options, to SVCCopyTypeFlags; it adds no
 * fields.
 */
package com.ibm.csm.common.hw.base.svc;

/**
 * The command number and options of an SVC remote copy (Metro or Global Mirror) command.
 */
public class RemoteCopyFlags extends SVCCopyTypeFlags
{
	private static final long serialVersionUID = 1L;

	public RemoteCopyFlags(int command)
	{
		super(command);
	}

	public RemoteCopyFlags(int command, int[] options)
	{
		super(command, options);
	}
}
