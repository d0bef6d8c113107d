/*
 * Fixes the command name to "Disband"; like Delete, it holds no option values.
 */
package com.ibm.csm.common.options;

/**
 * The Disband command on snapshot groups, which takes no options.
 */
public class DisbandOptions extends CommandSnapGroupOptions
{
	private static final long serialVersionUID = 1L;

	public DisbandOptions()
	{
		super("Disband");
	}
}
