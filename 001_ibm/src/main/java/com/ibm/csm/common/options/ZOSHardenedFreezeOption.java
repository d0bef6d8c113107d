package com.ibm.csm.common.options;

/**
 * Whether z/OS manages the freeze of a role pair (hardened freeze).
 */
public class ZOSHardenedFreezeOption extends BinarySessionOption
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "Hardened Freeze";

	public ZOSHardenedFreezeOption(boolean set)
	{
		super(NAME, null, set);
	}

	public ZOSHardenedFreezeOption(String sequenceName, boolean set)
	{
		super(NAME, sequenceName, set);
	}
}
