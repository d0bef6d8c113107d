package com.ibm.csm.common.options;

/**
 * The Basic HyperSwap options of a Metro Mirror role pair: whether HyperSwap is enabled, and which
 * of configuration data load, planned and unplanned swap recovery z/OS does.
 */
public class MMHyperswapOptions extends BinarySessionOption
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "MMHYPER";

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
