/*
 * Carries the snapshot groups an XIV query returned, together with the query's message key and
 * inserts.
 */
package com.ibm.csm.common.hw.results.xiv;

import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The snapshot groups of a consistency group read off an XIV storage system.
 */
public class XIVQuerySnapGroupResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty rather than null. The getter returns this live collection, so adding to it
	 * changes the result, and the setter stores the caller's collection as it is.
	 */
	private Collection<XIVSnapGroup> snapGroups = new ArrayList<XIVSnapGroup>();

	public XIVQuerySnapGroupResult()
	{
		super();
	}

	public XIVQuerySnapGroupResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public Collection<XIVSnapGroup> getSnapGroups()
	{
		return snapGroups;
	}

	public void setSnapGroups(Collection<XIVSnapGroup> snapGroups)
	{
		this.snapGroups = snapGroups;
	}
}
