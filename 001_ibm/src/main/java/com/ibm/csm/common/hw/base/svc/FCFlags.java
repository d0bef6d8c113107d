/*
 * Adds no state to SVCCopyTypeFlags; both constructors pass their arguments straight through.
 */
package com.ibm.csm.common.hw.base.svc;

/**
 * The command number and options of an SVC FlashCopy command.
 */
public class FCFlags extends SVCCopyTypeFlags
{
	private static final long serialVersionUID = 1L;

	public FCFlags(int command)
	{
		super(command);
	}

	public FCFlags(int command, int[] options)
	{
		super(command, options);
	}
}
