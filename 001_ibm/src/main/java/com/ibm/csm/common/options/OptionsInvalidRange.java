/*
 * A validation failure naming the option and its inclusive bounds; IntSessionOption fills it with
 * the option name, so the sequence is not part of it.
 */
package com.ibm.csm.common.options;

/**
 * A value of an option lies outside its range.
 */
public class OptionsInvalidRange extends OptionsValidity
{
	private final String field;
	private final int min;
	private final int max;

	public OptionsInvalidRange(String field, int min, int max)
	{
		this.field = field;
		this.min = min;
		this.max = max;
	}

	public String getField()
	{
		return field;
	}

	public int getMin()
	{
		return min;
	}

	public int getMax()
	{
		return max;
	}
}
