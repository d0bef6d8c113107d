/*
 * A set-or-not option named HYPERSWAP: the one-argument constructor makes a whole-session option,
 * and the JSON constructor makes one tied to a sequence.
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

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

	/**
	 * Jackson builds it here, and a null sequenceName gives the same key as the other constructor.
	 */
	@JsonCreator
	public HyperswapOptions(@JsonProperty("sequenceName") String sequenceName, @JsonProperty("set") boolean set)
	{
		super(NAME, sequenceName, set);
	}
}
