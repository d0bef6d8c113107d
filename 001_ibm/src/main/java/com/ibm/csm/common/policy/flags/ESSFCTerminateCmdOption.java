/*
 * Lists the terminate options: the first two carry codes for getHWCmdOptions, while the last two
 * are -1 and stay out of it.
 */
package com.ibm.csm.common.policy.flags;

/**
 * Options of a FlashCopy terminate (withdraw) on ESS/DS8000; hardware codes are the options of
 * the FlashCopy withdraw command.
 */
public enum ESSFCTerminateCmdOption implements CmdFlagOption
{
	INITIATE_BACKGROUND_COPY("initiate background copy", 5),
	STOP_CHANGE_RECORDING("stop change recording", 4),
	TERM_LEAVE_TGT_AVAIL("term leave tgt avail", -1),
	BYPASS_IF_INCREMENTAL("bypass if incremental", -1);

	private final String text;
	private final int hwOption;

	private ESSFCTerminateCmdOption(String text, int hwOption)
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

	public static CmdFlags getCmdFlagsWithDefaultOptions()
	{
		// Returns new empty flags on each call, and getHWCmdOptions on them is empty.
		return new CmdFlags();
	}
}
