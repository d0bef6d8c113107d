package com.ibm.csm.common.options;

/**
 * Whether an SVC Global Mirror uses change volumes.
 */
public class EnableChangeVolumeOption extends BinarySessionOption
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "Enable Change Volumes";

	public EnableChangeVolumeOption(boolean set)
	{
		super(NAME, null, set);
	}

	public EnableChangeVolumeOption(String sequenceName, boolean set)
	{
		super(NAME, sequenceName, set);
	}
}
