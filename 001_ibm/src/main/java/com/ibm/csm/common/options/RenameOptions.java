package com.ibm.csm.common.options;

/**
 * The new name of a snapshot group being renamed.
 */
public class RenameOptions extends CommandSnapGroupOptions
{
	private static final long serialVersionUID = 1L;

	private final String newName;

	public RenameOptions(String newName)
	{
		super("Rename");
		this.newName = newName;
	}

	public String getNewName()
	{
		return newName;
	}
}
