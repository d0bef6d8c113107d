package com.ibm.csm.common.options;

/**
 * The cycle period in seconds of an SVC Global Mirror with change volumes.
 */
public class CyclePeriodOption extends IntSessionOption
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "CYCLE_PERIOD";

	public CyclePeriodOption(int value)
	{
		super(NAME, null, value, 60, 86400);
	}
}
