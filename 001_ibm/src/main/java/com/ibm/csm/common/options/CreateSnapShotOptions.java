/*
 * Unlike the other snapshot group commands, it extends Options directly, with "Create Snapshot" as
 * the options name and a null sequence name. Jackson builds it from the JSON properties
 * "snapGroupName" and "deletionPriority". Both fields are final, and a missing property leaves its
 * field null.
 */
package com.ibm.csm.common.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;

/**
 * The name and deletion priority of the snapshot group a Create Snapshot command makes; an empty
 * name or a null priority leaves the choice to the server or the system.
 */
public class CreateSnapShotOptions extends Options
{
	private static final long serialVersionUID = 1L;

	private final String snapGroupName;
	private final XIVDeletionPriority deletionPriority;

	@JsonCreator
	public CreateSnapShotOptions(@JsonProperty("snapGroupName") String snapGroupName, @JsonProperty("deletionPriority") XIVDeletionPriority deletionPriority)
	{
		super("Create Snapshot", null);
		this.snapGroupName = snapGroupName;
		this.deletionPriority = deletionPriority;
	}

	public String getSnapGroupName()
	{
		return snapGroupName;
	}

	public XIVDeletionPriority getDeletionPriority()
	{
		return deletionPriority;
	}
}
