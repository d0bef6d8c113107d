/*
 * Adds a final set flag to Options for options that are either on or off; toString shows the flag
 * after the base text, ending in "=true" or "=false".
 */
package com.ibm.csm.common.options;

/**
 * A session option that is either set or not.
 */
public abstract class BinarySessionOption extends Options
{
	private static final long serialVersionUID = 1L;

	private final boolean set;

	protected BinarySessionOption(String optionsName, String sequenceName, boolean set)
	{
		super(optionsName, sequenceName);
		this.set = set;
	}

	public boolean isSet()
	{
		return set;
	}

	public String toString()
	{
		return super.toString() + "=" + set;
	}
}
