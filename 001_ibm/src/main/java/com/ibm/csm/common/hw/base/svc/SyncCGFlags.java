/*
 * Carries a command number, optionally with option values, for a synchronous copy consistency
 * group, and hands both unchanged to RemoteCopyCGFlags.
 */
package com.ibm.csm.common.hw.base.svc;

/**
 * The command number and options of a command on an SVC synchronous copy consistency group.
 */
public class SyncCGFlags extends RemoteCopyCGFlags
{
	private static final long serialVersionUID = 1L;

	public SyncCGFlags(int command)
	{
		super(command);
	}

	public SyncCGFlags(int command, int[] options)
	{
		super(command, options);
	}
}
