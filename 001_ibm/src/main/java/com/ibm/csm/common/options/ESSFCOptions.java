/*
 * Keeps the flash flags of an ESS/DS8000 FlashCopy and derives the terminate flags from them on
 * every call, so the two always match. Flags go in and out through clone(), and validateOptions
 * checks the Preserve Mirror choices before the base checks.
 */
package com.ibm.csm.common.options;

import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.common.policy.flags.ESSFCTerminateCmdOption;

/**
 * The FlashCopy options of an ESS/DS8000 session or of one FlashCopy role pair: the options every
 * flash is made with, and the options of the terminate that follow from them (an incremental
 * relationship stops its change recording when it is withdrawn).
 */
public class ESSFCOptions extends Options
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "ESSFC";

	/**
	 * Starts with the default flash options. The no-argument constructor keeps them, and the other
	 * constructor replaces them with the given options.
	 */
	private CmdFlags flashFlags = ESSFCFlashCmdOption.getCmdFlagsWithDefaultOptions();

	public ESSFCOptions()
	{
		super(NAME, null);
	}

	public ESSFCOptions(String sequenceName, CmdFlagOption[] flashOptions)
	{
		super(NAME, sequenceName);
		this.flashFlags = new CmdFlags(flashOptions);
	}

	public CmdFlags getFlags()
	{
		return flashFlags.clone();
	}

	public void setFlashFlags(CmdFlags flags)
	{
		// Null becomes an empty CmdFlags, so null never reaches flashFlags through this setter.
		this.flashFlags = (flags == null) ? new CmdFlags() : flags.clone();
	}

	public CmdFlags getTerminateflags()
	{
		// Example: flash flags with INCREMENTAL give the terminate defaults plus
		// STOP_CHANGE_RECORDING; flash flags without it give only the defaults.
		CmdFlags flags = ESSFCTerminateCmdOption.getCmdFlagsWithDefaultOptions();
		if (flashFlags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL))
			flags.addCmdOption(ESSFCTerminateCmdOption.STOP_CHANGE_RECORDING);
		return flags;
	}

	/** At most one of the three Preserve Mirror choices can be set. */
	public OptionsValidity validateOptions()
	{
		// && binds tighter than ||, so NO together with PREFERRED or REQUIRED, or PREFERRED
		// together with REQUIRED, is rejected, and the error names all three options.
		if (flashFlags.isOptionSet(ESSFCFlashCmdOption.PMIR_NO) && (flashFlags.isOptionSet(ESSFCFlashCmdOption.PMIR_PREFERRED) || flashFlags.isOptionSet(ESSFCFlashCmdOption.PMIR_REQUIRED))
			|| flashFlags.isOptionSet(ESSFCFlashCmdOption.PMIR_PREFERRED) && flashFlags.isOptionSet(ESSFCFlashCmdOption.PMIR_REQUIRED))
			return new OptionsInvalidCombination(new String[] { ESSFCFlashCmdOption.PMIR_NO.getOptionName(), ESSFCFlashCmdOption.PMIR_PREFERRED.getOptionName(), ESSFCFlashCmdOption.PMIR_REQUIRED.getOptionName() });
		return super.validateOptions();
	}
}
