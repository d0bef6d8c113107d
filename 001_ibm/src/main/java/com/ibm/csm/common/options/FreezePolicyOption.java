/*
 * Carries the freeze policy flag under the name FREEZE_POLICY, with or without a sequence name.
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The freeze policy of a Metro Mirror role pair: set means freeze and stop, not set freeze and go.
 */
public class FreezePolicyOption extends BinarySessionOption
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "FREEZE_POLICY";

	/**
	 * Shared instances for the two policies, both with a null sequence name, which callers can use
	 * instead of new objects.
	 */
	public static final FreezePolicyOption FREEZE_AND_STOP_POLICY = new FreezePolicyOption(true);
	public static final FreezePolicyOption FREEZE_AND_GO_POLICY = new FreezePolicyOption(false);

	public FreezePolicyOption(boolean set)
	{
		super(NAME, null, set);
	}

	@JsonCreator
	public FreezePolicyOption(@JsonProperty("sequenceName") String sequenceName, @JsonProperty("set") boolean set)
	{
		super(NAME, sequenceName, set);
	}
}
