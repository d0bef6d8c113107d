/*
 * Base for numeric options: the value is fixed at construction, the inclusive bounds can change,
 * and validateOptions checks the value against them.
 */
package com.ibm.csm.common.options;

/**
 * A session option that holds a number within a range.
 */
abstract class IntSessionOption extends Options
{
	private static final long serialVersionUID = 1L;

	private final int value;
	private int min;
	private int max;

	protected IntSessionOption(String optionsName, String sequenceName, int value, int min, int max)
	{
		super(optionsName, sequenceName);
		this.value = value;
		this.min = min;
		this.max = max;
	}

	protected int getValue()
	{
		return value;
	}

	public void setMax(int max)
	{
		this.max = max;
	}

	public OptionsValidity validateOptions()
	{
		// Both bounds are inclusive, so 0 against [1, 65535] fails, and the result names the
		// option, not its sequence.
		if (value < min || value > max)
			return new OptionsInvalidRange(getOptionsName(), min, max);
		return super.validateOptions();
	}

	public String toString()
	{
		return super.toString() + "=" + value;
	}
}
