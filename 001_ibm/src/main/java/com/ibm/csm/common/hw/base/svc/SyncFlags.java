/*
 * Carries a command number, optionally with option values, for a synchronous copy, and hands both
 * unchanged to RemoteCopyFlags.
 */
package com.ibm.csm.common.hw.base.svc;

/**
 * The command number and options of an SVC synchronous copy command; it runs as a remote copy.
 */
public class SyncFlags extends RemoteCopyFlags
{
	private static final long serialVersionUID = 1L;

	public SyncFlags(int command)
	{
		super(command);
	}

	public SyncFlags(int command, int[] options)
	{
		super(command, options);
	}
}
