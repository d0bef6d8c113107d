/*
 * A set-or-not option named RESET_SECONDARY_RESERVE, with shared ENABLED and DISABLED
 * whole-session instances and a JSON constructor for values tied to a sequence.
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reset the reserve on the secondary volumes when a Metro Mirror pair is established.
 */
public class ResetSecondaryReserveOption extends BinarySessionOption
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "RESET_SECONDARY_RESERVE";

	/**
	 * Neither shared instance has a sequence, so each is keyed by the bare option name and fits
	 * the whole-session slot of the table.
	 */
	public static final ResetSecondaryReserveOption ENABLED = new ResetSecondaryReserveOption(true);
	public static final ResetSecondaryReserveOption DISABLED = new ResetSecondaryReserveOption(false);

	public ResetSecondaryReserveOption(boolean set)
	{
		super(NAME, null, set);
	}

	@JsonCreator
	public ResetSecondaryReserveOption(@JsonProperty("sequenceName") String sequenceName, @JsonProperty("set") boolean set)
	{
		super(NAME, sequenceName, set);
	}
}
