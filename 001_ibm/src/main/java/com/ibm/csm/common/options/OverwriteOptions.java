package com.ibm.csm.common.options;

/**
 * The Overwrite command on snapshot groups, which takes no options.
 */
public class OverwriteOptions extends CommandSnapGroupOptions
{
	private static final long serialVersionUID = 1L;

	public OverwriteOptions()
	{
		super("Overwrite");
	}
}
