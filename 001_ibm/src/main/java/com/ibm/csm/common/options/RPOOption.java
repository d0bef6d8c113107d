/*
 * An integer option named RPO with the inclusive range 0 to 65535; its JSON constructor takes the
 * value first, unlike MaxCGDrainTimeOption, which takes the sequence first.
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The consistency group interval in seconds (the RPO the user asks for) of a Global Mirror role
 * pair; 0 forms consistency groups as fast as the hardware can.
 */
public class RPOOption extends IntSessionOption
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "RPO";

	public RPOOption(int desiredRPO)
	{
		super(NAME, null, desiredRPO, 0, 65535);
	}

	@JsonCreator
	public RPOOption(@JsonProperty("value") int desiredRPO, @JsonProperty("sequenceName") String sequenceName)
	{
		super(NAME, sequenceName, desiredRPO, 0, 65535);
	}

	/**
	 * Returns the constructor's value unchanged; only validateOptions checks the range.
	 */
	public int getDesiredRPO()
	{
		return getValue();
	}
}
