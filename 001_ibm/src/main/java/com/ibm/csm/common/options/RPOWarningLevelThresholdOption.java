/*
 * An integer option named RPO_WARNING_LEVEL_THRESHOLD with the same inclusive range as the severe
 * threshold, 0 to 86400 seconds, so the off value 0 validates.
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The RPO in seconds above which a Global Mirror role pair raises a warning; 0 turns the alert off.
 */
public class RPOWarningLevelThresholdOption extends IntSessionOption
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "RPO_WARNING_LEVEL_THRESHOLD";

	public RPOWarningLevelThresholdOption(int value)
	{
		super(NAME, null, value, 0, 86400);
	}

	@JsonCreator
	public RPOWarningLevelThresholdOption(@JsonProperty("sequenceName") String sequenceName, @JsonProperty("value") int value)
	{
		super(NAME, sequenceName, value, 0, 86400);
	}
	/**
	 * Gives back the constructor's value as is, with no range check here.
	 */
	public int getThresholdLevel()
	{
		return getValue();
	}}
