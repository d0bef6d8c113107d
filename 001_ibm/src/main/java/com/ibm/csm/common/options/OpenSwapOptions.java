/*
 * A set-or-not option named OPENSWAP with a second flag, enabled, which counts only while the
 * option is set.
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Whether a Metro Mirror session is managed by Open HyperSwap, and if managed whether swapping is
 * enabled. Set means managed.
 */
public class OpenSwapOptions extends BinarySessionOption
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "OPENSWAP";

	private final boolean enabled;

	@JsonCreator
	public OpenSwapOptions(@JsonProperty("set") boolean managed, @JsonProperty("enabled") boolean enabled)
	{
		super(NAME, null, managed);
		// With managed false, isOpenswapEnabled and isOpenswapDisabled both return false whatever
		// enabled holds, so the queries give three outcomes: unmanaged, enabled or disabled.
		this.enabled = enabled;
	}

	public boolean isOpenswapManaged()
	{
		return isSet();
	}

	public boolean isOpenswapUnmanaged()
	{
		return !isSet();
	}

	public boolean isOpenswapEnabled()
	{
		return isSet() && enabled;
	}

	public boolean isOpenswapDisabled()
	{
		return isSet() && !enabled;
	}
}
