/*
 * Carries the command name Rename and the new name for the snapshot group, stored as given with no
 * check.
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The new name of a snapshot group being renamed.
 */
public class RenameOptions extends CommandSnapGroupOptions
{
	private static final long serialVersionUID = 1L;

	private final String newName;

	@JsonCreator
	public RenameOptions(@JsonProperty("newName") String newName)
	{
		super("Rename");
		this.newName = newName;
	}

	public String getNewName()
	{
		return newName;
	}
}
