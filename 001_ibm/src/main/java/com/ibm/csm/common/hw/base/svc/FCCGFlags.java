/*
 * Adds no state to CGFlags; it only marks the group command as FlashCopy.
 */
package com.ibm.csm.common.hw.base.svc;

/**
 * The command number and options of a command on an SVC FlashCopy consistency group.
 */
public class FCCGFlags extends CGFlags
{
	private static final long serialVersionUID = 1L;

	public FCCGFlags(int command)
	{
		super(command);
	}

	public FCCGFlags(int command, int[] options)
	{
		super(command, options);
	}
}
