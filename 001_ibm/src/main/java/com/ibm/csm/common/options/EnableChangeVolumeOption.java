/*
 * Both constructors fix the options name. The one-argument form leaves the sequence name null,
 * while Jackson uses the other form, reading "sequenceName" and "set" from JSON.
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Whether an SVC Global Mirror uses change volumes.
 */
public class EnableChangeVolumeOption extends BinarySessionOption
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "Enable Change Volumes";

	public EnableChangeVolumeOption(boolean set)
	{
		super(NAME, null, set);
	}

	@JsonCreator
	public EnableChangeVolumeOption(@JsonProperty("sequenceName") String sequenceName, @JsonProperty("set") boolean set)
	{
		super(NAME, sequenceName, set);
	}
}
