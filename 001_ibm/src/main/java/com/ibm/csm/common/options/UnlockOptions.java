package com.ibm.csm.common.options;

/**
 * The Unlock command on snapshot groups, which takes no options.
 */
public class UnlockOptions extends CommandSnapGroupOptions
{
	private static final long serialVersionUID = 1L;

	public UnlockOptions()
	{
		super("Unlock");
	}
}
