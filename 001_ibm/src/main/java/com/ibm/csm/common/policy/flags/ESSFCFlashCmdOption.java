/*
 * Names the flash options with their texts and hardware codes. Only the non-negative codes come
 * out of getHWCmdOptions. The first three texts are capitalised words, unlike the lower case texts
 * of the rest.
 */
package com.ibm.csm.common.policy.flags;

/**
 * Options of a FlashCopy flash on ESS/DS8000. The first three are the session options the GUI shows
 * (keyed by their text); hardware codes are the options of the FlashCopy establish command (FlashCopyEstablishOptions);
 * a reverse restore is a fast reverse restore the driver builds itself.
 */
public enum ESSFCFlashCmdOption implements CmdFlagOption
{
	INCREMENTAL("Incremental", 23),
	NO_COPY("No Copy", 20),
	PERSISTENT("Persistent", 25),
	ALLOW_PPRC_PRIMARY("allow pprc primary", 26),
	RESTORE("restore", 28),
	/**
	 * Has no code, so a reverse restore adds nothing to getHWCmdOptions.
	 */
	REVERSE_RESTORE("reverse restore", -1),
	FREEZE("freeze", 10),
	NO_ONLINE_TARGET("no online target", 21),
	ENABLE_SEFC("enable sefc", 198),
	FAIL_FC_SEFC_OUT_OF_SPACE("fail fc sefc out of space", 199),
	PMIR_NO("pmir no", 208),
	PMIR_PREFERRED("pmir preferred", 209),
	PMIR_REQUIRED("pmir required", 210),
	ASSIMILATE_EXISTING_PAIRS("assimilate existing pairs", -1),
	BYPASS_PERSISTENT_CHECK_FOR_PRACTICE("bypass persistent check for practice", -1),
	FLASH_ALWAYS_SET_ISCONSISTENT_FALSE("flash always set isconsistent false", -1),
	FLASH_CONSISTENT_PAIRS_ONLY("flash consistent pairs only", -1),
	FLASH_NEW_PAIRS_ONLY("flash new pairs only", -1),
	FLASH_NEW_PAIRS_ONLY_IF_LAST_FLASH_INCREMENTAL("flash new pairs only if last flash incremental", -1),
	FLASH_SUCCESS_NO_CHANGE_ISCONSISTENT("flash success no change isconsistent", -1),
	NO_FLASH_MARK_INCONSISTENT("no flash mark inconsistent", -1);

	private final String text;
	private final int hwOption;

	private ESSFCFlashCmdOption(String text, int hwOption)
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

	/** @return flags for a flash with the defaults: a full background copy, nothing else */
	public static CmdFlags getCmdFlagsWithDefaultOptions()
	{
		// With no options, none of INCREMENTAL, NO_COPY or PERSISTENT is set and the code array is
		// empty.
		return new CmdFlags();
	}

	/** @return the default flash for space efficient targets */
	public static CmdFlags getCmdFlagsWithDefaultOptionsSEFC()
	{
		// Both options carry codes, so getHWCmdOptions on these flags gives [198, 199] in this
		// order.
		return new CmdFlags(new CmdFlagOption[] { ENABLE_SEFC, FAIL_FC_SEFC_OUT_OF_SPACE });
	}
}
