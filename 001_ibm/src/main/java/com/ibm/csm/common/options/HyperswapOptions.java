package com.ibm.csm.common.options;

/**
 * Whether a role pair is managed by z/OS HyperSwap (HyperSwap capable).
 */
public class HyperswapOptions extends BinarySessionOption
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "HYPERSWAP";

	public HyperswapOptions(boolean set)
	{
		super(NAME, null, set);
	}

	public HyperswapOptions(String sequenceName, boolean set)
	{
		super(NAME, sequenceName, set);
	}
}
