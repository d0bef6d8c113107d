package com.ibm.csm.common.results.query;

import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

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
}
