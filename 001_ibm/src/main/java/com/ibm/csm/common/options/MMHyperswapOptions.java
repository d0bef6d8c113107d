/*
 * Keeps four HyperSwap flags for a Metro Mirror role pair, which setHSIBOptions sets together, and
 * packs them into the byte z/OS receives. The superclass is always given false, and isSet here
 * reports hyperswapEnabled instead, so the option counts as set exactly when HyperSwap is enabled.
 */
package com.ibm.csm.common.options;

/**
 * The Basic HyperSwap options of a Metro Mirror role pair: whether HyperSwap is enabled, and which
 * of configuration data load, planned and unplanned swap recovery z/OS does.
 */
public class MMHyperswapOptions extends BinarySessionOption
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "MMHYPER";

	/**
	 * All four flags start false, so a new option packs to 0.
	 */
	private boolean hyperswapEnabled = false;
	private boolean configurationDataLoad = false;
	private boolean plannedSwap = false;
	private boolean unplannedSwap = false;

	public MMHyperswapOptions()
	{
		super(NAME, null, false);
	}

	public MMHyperswapOptions(String sequenceName)
	{
		super(NAME, sequenceName, false);
	}

	/**
	 * Replaces all four flags at once; there is no setter for a single flag.
	 */
	public void setHSIBOptions(boolean hyperswapEnabled, boolean configurationDataLoad, boolean plannedSwap, boolean unplannedSwap)
	{
		this.hyperswapEnabled = hyperswapEnabled;
		this.configurationDataLoad = configurationDataLoad;
		this.plannedSwap = plannedSwap;
		this.unplannedSwap = unplannedSwap;
	}

	public boolean isSet()
	{
		return hyperswapEnabled;
	}

	/**
	 * @return the policy bits z/OS is given (ZOSHyperswapManager.getPolicyBits ORs them with the
	 * freeze policy's 0x08|0x01 for stop and 0x02 for go, and with 0x10 for a HyperSwap or
	 * Hardened Freeze managed role pair): 0x10 HyperSwap enabled, 0x20 partition on a
	 * configuration data load failure, 0x04 on a planned swap failure, 0x40 on an unplanned one
	 */
	public byte getOptionsInByteForm()
	{
		// Each flag has its own bit: enabled plus planned swap gives 0x10|0x04 = 0x14, and all
		// four give 0x74, which still fits in a positive byte.
		int bits = (hyperswapEnabled ? 0x10 : 0) | (configurationDataLoad ? 0x20 : 0) | (plannedSwap ? 0x04 : 0) | (unplannedSwap ? 0x40 : 0);
		return (byte) bits;
	}

	public boolean isHyperswapEnabled()
	{
		return hyperswapEnabled;
	}

	public boolean isConfigurationDataLoad()
	{
		return configurationDataLoad;
	}

	public boolean isPlannedSwap()
	{
		return plannedSwap;
	}

	public boolean isUnplannedSwap()
	{
		return unplannedSwap;
	}
}
