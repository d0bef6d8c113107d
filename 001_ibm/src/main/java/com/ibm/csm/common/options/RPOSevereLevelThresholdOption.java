/*
 * An integer option named RPO_SEVERE_LEVEL_THRESHOLD with the inclusive range 0 to 86400 seconds,
 * one day; 0 is inside the range, so the off setting passes validation.
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The RPO in seconds above which a Global Mirror role pair raises a severe alert; 0 turns the alert off.
 */
public class RPOSevereLevelThresholdOption extends IntSessionOption
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "RPO_SEVERE_LEVEL_THRESHOLD";

	public RPOSevereLevelThresholdOption(int value)
	{
		super(NAME, null, value, 0, 86400);
	}

	@JsonCreator
	public RPOSevereLevelThresholdOption(@JsonProperty("sequenceName") String sequenceName, @JsonProperty("value") int value)
	{
		super(NAME, sequenceName, value, 0, 86400);
	}
	/**
	 * Returns the stored value even when it is out of range, so call validateOptions first.
	 */
	public int getThresholdLevel()
	{
		return getValue();
	}}
