/*
 * Creates an XIV consistency group in a named pool, deletes it, adds and removes volumes given by
 * name, and queries one group or all groups of a system given by serial. Every call returns its
 * result as a value and declares no exception.
 */
package com.ibm.csm.common.iface.hw.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryConsistencyGroupsResults;

import java.util.Collection;

/**
 * The consistency group operations of an XIV hardware client.
 */
public interface IConsistencyGroup
{
	CommandResult addVolumes(XIVConsistencyGroup group, Collection<String> volumes);

	CommandResult createConsistencyGroup(XIVConsistencyGroup group, String poolName);

	CommandResult deleteConsistencyGroup(XIVConsistencyGroup group);

	QueryConsistencyGroupResult queryConsistencyGroup(XIVConsistencyGroup group);

	XIVQueryConsistencyGroupsResults queryConsistencyGroups(String serial);

	CommandResult removeVolumes(XIVConsistencyGroup group, Collection<String> volumes);
}
