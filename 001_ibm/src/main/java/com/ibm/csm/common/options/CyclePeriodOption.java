/*
 * The options name is CYCLE_PERIOD and the sequence name is null. Jackson reads the value from the
 * JSON property "value" and hands it to IntSessionOption together with 60 and 86400.
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The cycle period in seconds of an SVC Global Mirror with change volumes.
 */
public class CyclePeriodOption extends IntSessionOption
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "CYCLE_PERIOD";

	@JsonCreator
	public CyclePeriodOption(@JsonProperty("value") int value)
	{
		super(NAME, null, value, 60, 86400);
	}
}
