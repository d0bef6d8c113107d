/*
 * Carries the command name Restore and the name of the snapshot group to restore from, as given;
 * Jackson builds it from the JSON field restoreFromSnapGroupName.
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The snapshot group a restore copies from.
 */
public class RestoreOptions extends CommandSnapGroupOptions
{
	private static final long serialVersionUID = 1L;

	private final String restoreFromSnapGroupName;

	@JsonCreator
	public RestoreOptions(@JsonProperty("restoreFromSnapGroupName") String restoreFromSnapGroupName)
	{
		super("Restore");
		this.restoreFromSnapGroupName = restoreFromSnapGroupName;
	}

	public String getRestoreFromSnapGroupName()
	{
		return restoreFromSnapGroupName;
	}
}
