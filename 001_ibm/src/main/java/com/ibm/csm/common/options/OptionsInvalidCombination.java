/*
 * A validation failure that carries the conflicting values the validator passes, such as the site
 * list of HyperSwapPriorityOption.
 */
package com.ibm.csm.common.options;

/**
 * Values of an option that cannot be set together.
 */
public class OptionsInvalidCombination extends OptionsValidity
{
	private final String[] invalidOptions;

	public OptionsInvalidCombination(String[] invalidOptions)
	{
		this.invalidOptions = invalidOptions;
	}

	public String[] getInvalidOptions()
	{
		return invalidOptions;
	}
}
