/*
 * Holds an option name and the value it must have; with runIfSet false, the rest of the step runs
 * only when the option is not set.
 */
package com.ibm.csm.common.policy;

/**
 * Lets the rest of the step run only when a set-or-not session option has the given value.
 */
public class CheckBinarySessionOptionAction extends Action
{
	private static final long serialVersionUID = 1L;

	private final String optionName;
	private final boolean runIfSet;

	public CheckBinarySessionOptionAction(String optionName, boolean runIfSet)
	{
		this.optionName = optionName;
		this.runIfSet = runIfSet;
	}

	public String getOptionName()
	{
		return optionName;
	}

	public boolean isRunIfSet()
	{
		return runIfSet;
	}
}
