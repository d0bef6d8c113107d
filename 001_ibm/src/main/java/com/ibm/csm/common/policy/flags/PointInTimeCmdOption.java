/*
 * Holds one option whose code is -1, so getHWCmdOptions always leaves it out; it counts only where
 * code tests it with isOptionSet.
 */
package com.ibm.csm.common.policy.flags;

/**
 * Options of point in time copies on any hardware.
 */
public enum PointInTimeCmdOption implements CmdFlagOption
{
	NO_FLASH_EXTERNAL_FAILOVER("no flash external failover", -1);

	private final String text;
	private final int hwOption;

	private PointInTimeCmdOption(String text, int hwOption)
	{
		this.text = text;
		this.hwOption = hwOption;
	}

	public String getText()
	{
		return text;
	}

	public int getHWOption()
	{
		return hwOption;
	}
}
