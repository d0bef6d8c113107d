/*
 * Carries only the command name Lock for a snapshot group command.
 */
package com.ibm.csm.common.options;

/**
 * The Lock command on snapshot groups, which takes no options.
 */
public class LockOptions extends CommandSnapGroupOptions
{
	private static final long serialVersionUID = 1L;

	public LockOptions()
	{
		super("Lock");
	}
}
