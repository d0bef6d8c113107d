/*
 * Carries the one option of the Set Priority snapshot group command, the deletion priority.
 * Jackson builds it from the JSON property "deletionPriority", and a missing property gives null.
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;

/**
 * The deletion priority a snapshot group is set to.
 */
public class ChangePriorityOptions extends CommandSnapGroupOptions
{
	private static final long serialVersionUID = 1L;

	private final XIVDeletionPriority deletionPriority;

	@JsonCreator
	public ChangePriorityOptions(@JsonProperty("deletionPriority") XIVDeletionPriority deletionPriority)
	{
		super("Set Priority");
		this.deletionPriority = deletionPriority;
	}

	public XIVDeletionPriority getDeletionPriority()
	{
		return deletionPriority;
	}
}
