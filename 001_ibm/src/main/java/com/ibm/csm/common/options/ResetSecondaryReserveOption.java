package com.ibm.csm.common.options;

/**
 * Reset the reserve on the secondary volumes when a Metro Mirror pair is established.
 */
public class ResetSecondaryReserveOption extends BinarySessionOption
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "RESET_SECONDARY_RESERVE";

	public static final ResetSecondaryReserveOption ENABLED = new ResetSecondaryReserveOption(true);
	public static final ResetSecondaryReserveOption DISABLED = new ResetSecondaryReserveOption(false);

	public ResetSecondaryReserveOption(boolean set)
	{
		super(NAME, null, set);
	}

	public ResetSecondaryReserveOption(String sequenceName, boolean set)
	{
		super(NAME, sequenceName, set);
	}
}
