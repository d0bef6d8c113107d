/*
 * Fixes the command name to "Duplicate"; like Delete, it holds no option values.
 */
package com.ibm.csm.common.options;

/**
 * The Duplicate command on snapshot groups, which takes no options.
 */
public class DuplicateOptions extends CommandSnapGroupOptions
{
	private static final long serialVersionUID = 1L;

	public DuplicateOptions()
	{
		super("Duplicate");
	}
}
