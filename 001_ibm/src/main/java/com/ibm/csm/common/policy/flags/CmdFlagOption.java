/*
 * Declares what a command option gives the drivers: its name, its display text and its hardware
 * option code.
 */
package com.ibm.csm.common.policy.flags;

/**
 * One option of a command, as the copy rules and the GUI give it to the drivers. An option has a
 * name, a text the GUI shows and keys its values by, and the option code of the hardware command
 * it turns into (-1 when it only steers the server's own processing).
 */
public interface CmdFlagOption
{
	/** The option's constant name: the options are enum constants. */
	public String name();

	/**
	 * Defaults to name(), so an enum that implements this interface gets its option name from its
	 * constant name without overriding it.
	 */
	public default String getOptionName()
	{
		return name();
	}

	public String getText();

	public int getHWOption();
}
