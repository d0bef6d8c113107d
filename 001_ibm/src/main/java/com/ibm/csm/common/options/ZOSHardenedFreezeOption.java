/*
 * A set-or-not option whose name, Hardened Freeze, contains a space, so a key tied to a sequence
 * reads like "Hardened FreezeH1-H2".
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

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

	/**
	 * Jackson builds the form tied to a sequence here; the other constructor gives the
	 * whole-session one.
	 */
	@JsonCreator
	public ZOSHardenedFreezeOption(@JsonProperty("sequenceName") String sequenceName, @JsonProperty("set") boolean set)
	{
		super(NAME, sequenceName, set);
	}
}
