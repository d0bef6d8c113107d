/*
 * An integer option named MAX_CG_DRAIN_TIME with the inclusive range 1 to 65535, so
 * validateOptions rejects 0.
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The maximum time in seconds a Global Mirror master lets a consistency group drain.
 */
public class MaxCGDrainTimeOption extends IntSessionOption
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "MAX_CG_DRAIN_TIME";

	public MaxCGDrainTimeOption(int value)
	{
		super(NAME, null, value, 1, 65535);
	}

	/**
	 * Jackson reads the sequence first, then the value; a null sequenceName makes a whole-session
	 * option.
	 */
	@JsonCreator
	public MaxCGDrainTimeOption(@JsonProperty("sequenceName") String sequenceName, @JsonProperty("value") int value)
	{
		super(NAME, sequenceName, value, 1, 65535);
	}}
