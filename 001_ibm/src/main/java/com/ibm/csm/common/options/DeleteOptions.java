/*
 * Fixes the command name to "Delete"; it holds no option values.
 */
package com.ibm.csm.common.options;

/**
 * The Delete command on snapshot groups, which takes no options.
 */
public class DeleteOptions extends CommandSnapGroupOptions
{
	private static final long serialVersionUID = 1L;

	public DeleteOptions()
	{
		super("Delete");
	}
}
