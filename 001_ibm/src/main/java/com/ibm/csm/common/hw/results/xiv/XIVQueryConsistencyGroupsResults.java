/*
 * Holds the consistency groups read from one XIV system and finds one by name or by hardware id.
 * Either lookup returns the first match in iteration order, so with duplicates the earlier group
 * wins.
 */
package com.ibm.csm.common.hw.results.xiv;

import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The consistency groups read off an XIV storage system.
 */
public class XIVQueryConsistencyGroupsResults extends CommandResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty list, so callers can iterate at once. The setter replaces it with the
	 * caller's own collection, which may be null, and both lookups guard against that.
	 */
	private Collection<XIVConsistencyGroup> consistencyGroups = new ArrayList<XIVConsistencyGroup>();

	public XIVQueryConsistencyGroupsResults()
	{
		super();
	}

	public XIVQueryConsistencyGroupsResults(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public Collection<XIVConsistencyGroup> getConsistencyGroups()
	{
		return consistencyGroups;
	}

	public void setConsistencyGroups(Collection<XIVConsistencyGroup> consistencyGroups)
	{
		this.consistencyGroups = consistencyGroups;
	}

	/**
	 * @return the consistency group of the given name, or null when the query holds none
	 */
	public XIVConsistencyGroup getConsistencyGroupByName(String name)
	{
		if (consistencyGroups != null)
			for (XIVConsistencyGroup group : consistencyGroups)
				if (group.getCGroupName().equals(name))
					return group;
		return null;
	}

	/**
	 * @return the consistency group of the given hardware id, or null when the query holds none
	 */
	public XIVConsistencyGroup getConsistencyGroupByHwCGID(Object cgID)
	{
		// A null id returns null at once. Otherwise the id's own equals decides the match, so an
		// Integer 5 never matches a group id held as a Long 5.
		if (consistencyGroups != null && cgID != null)
			for (XIVConsistencyGroup group : consistencyGroups)
				if (cgID.equals(group.getCgID()))
					return group;
		return null;
	}
}
