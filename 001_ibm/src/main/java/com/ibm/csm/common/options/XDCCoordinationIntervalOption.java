/*
 * An integer option named XDC_COORDINATION_INTERVAL with the inclusive range 0 to 65535
 * milliseconds; the JSON constructor takes the sequence first, then the value.
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The maximum coordination time in milliseconds of a Global Mirror consistency group.
 */
public class XDCCoordinationIntervalOption extends IntSessionOption
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "XDC_COORDINATION_INTERVAL";

	/**
	 * The whole-session form, keyed by the bare name.
	 */
	public XDCCoordinationIntervalOption(int value)
	{
		super(NAME, null, value, 0, 65535);
	}

	@JsonCreator
	public XDCCoordinationIntervalOption(@JsonProperty("sequenceName") String sequenceName, @JsonProperty("value") int value)
	{
		super(NAME, sequenceName, value, 0, 65535);
	}}
