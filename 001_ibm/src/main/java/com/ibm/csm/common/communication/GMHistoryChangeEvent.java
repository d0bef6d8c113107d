/*
 * Names the consistency group whose Global Mirror history changed. It sets no additional filter,
 * so its key is the class name alone.
 */
package com.ibm.csm.common.communication;

/**
 * Posted when new Global Mirror history (RPO) data was recorded for a consistency group.
 */
public class GMHistoryChangeEvent extends CSMEvent
{
	private static final long serialVersionUID = 1L;

	private final String consistencyGroupName;

	public GMHistoryChangeEvent(String consistencyGroupName)
	{
		this.consistencyGroupName = consistencyGroupName;
	}

	public String getConsistencyGroupName()
	{
		return consistencyGroupName;
	}
}
