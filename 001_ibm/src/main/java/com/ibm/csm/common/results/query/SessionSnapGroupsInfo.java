/*
 * Adds a list of XIV snapshot groups to a SessionInfo and appends them to its JSON form under
 * snapgroups. One constructor wraps an existing info through the protected copy constructor. The
 * other builds a failed-query style info with a null message key around the groups alone.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.command.SnapGroupCommand;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The information of a snapshot session together with its XIV snapshot groups.
 */
public class SessionSnapGroupsInfo extends SessionInfo
{
	private static final long serialVersionUID = 1L;

	private final List<XIVSnapGroup> snapGroups;

	/**
	 * Snapshot groups that belong to no real session, e.g. to work out the commands they allow.
	 */
	public SessionSnapGroupsInfo(Collection<XIVSnapGroup> snapGroups)
	{
		super(null, new String[0]);
		// The groups are copied into a new list, so later changes to the caller's collection do
		// not show here; a null collection throws NullPointerException.
		this.snapGroups = new ArrayList<XIVSnapGroup>(snapGroups);
	}

	/**
	 * The given session info with the snapshot groups of the session.
	 */
	public SessionSnapGroupsInfo(SessionInfo info, Collection<XIVSnapGroup> snapGroups)
	{
		super(info);
		this.snapGroups = new ArrayList<XIVSnapGroup>(snapGroups);
	}

	public List<XIVSnapGroup> getSnapGroups()
	{
		return snapGroups;
	}

	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = super.buildJSONMap();
		List<Map<String, Object>> groupMaps = new ArrayList<Map<String, Object>>();
		for (XIVSnapGroup group : snapGroups) {
			Map<String, Object> groupMap = new HashMap<String, Object>();
			groupMap.put("name", group.getName());
			// Consistency group and deletion priority go out as strings through String.valueOf,
			// and the available commands as a list of their names.
			groupMap.put("consistencygroup", String.valueOf(group.getConsistencyGroup()));
			groupMap.put("timestamp", group.getTimestamp());
			groupMap.put("deletionpriority", String.valueOf(group.getDeletionPriority()));
			groupMap.put("locked", group.isLocked());
			groupMap.put("modified", group.isModified());
			groupMap.put("volumecnt", group.getVolumeCount());
			List<String> commands = new ArrayList<String>();
			for (SnapGroupCommand command : group.getAvailableCommands())
				commands.add(command.getName());
			groupMap.put("availablecommands", commands);
			groupMaps.add(groupMap);
		}
		map.put("snapgroups", groupMaps);
		return map;
	}
}
