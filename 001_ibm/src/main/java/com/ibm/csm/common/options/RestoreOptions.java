package com.ibm.csm.common.options;

/**
 * The snapshot group a restore copies from.
 */
public class RestoreOptions extends CommandSnapGroupOptions
{
	private static final long serialVersionUID = 1L;

	private final String restoreFromSnapGroupName;

	public RestoreOptions(String restoreFromSnapGroupName)
	{
		super("Restore");
		this.restoreFromSnapGroupName = restoreFromSnapGroupName;
	}

	public String getRestoreFromSnapGroupName()
	{
		return restoreFromSnapGroupName;
	}
}
