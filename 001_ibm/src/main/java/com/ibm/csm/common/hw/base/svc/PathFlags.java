/*
 * Adds no state to SVCCopyTypeFlags; both constructors pass their arguments straight through.
 */
package com.ibm.csm.common.hw.base.svc;

/**
 * The command number and options of an SVC partnership (path) command.
 */
public class PathFlags extends SVCCopyTypeFlags
{
	private static final long serialVersionUID = 1L;

	public PathFlags(int command)
	{
		super(command);
	}

	public PathFlags(int command, int[] options)
	{
		super(command, options);
	}
}
