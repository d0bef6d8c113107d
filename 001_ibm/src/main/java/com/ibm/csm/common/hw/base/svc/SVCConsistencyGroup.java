/*
 * Base of the FlashCopy and remote copy group types. It stores the system name and the group name
 * apart and joins them on demand as the full name. splitFullName does the reverse for the
 * subclasses' parse methods, so a full name survives a parse and rebuild. The system name, system
 * group ID, state and primary can change after construction, and because the full name is rebuilt
 * on every call it follows setSystemName.
 */
package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.hw.base.ConsistencyGroup;
import com.ibm.csm.common.hw.base.StorageIdentification;

/**
 * A consistency group on an SVC system. Its full name, the one the drivers store, is the system
 * name (the cluster ID alias) and the group name joined by the separator, for example
 * 0000020060C14FB2:CG1; the system ID of the group is kept beside it.
 */
public abstract class SVCConsistencyGroup extends ConsistencyGroup
{
	private static final long serialVersionUID = 1L;

	/**
	 * The cluster that holds the primary volumes of a remote copy group.
	 */
	public enum PrimaryCluster
	{
		/**
		 * Unknown is the starting value, before any primary has been set.
		 */
		Master, Auxiliary, None, Unknown
	}

	/**
	 * Not final: setSystemName changes the full name and toString on their next call.
	 */
	private String systemName;
	private final String consistencyGroupName;
	private String systemConsistencyGroupID;
	/**
	 * -1 marks a state that has not been set yet.
	 */
	private int groupState = -1;
	private PrimaryCluster primary = PrimaryCluster.Unknown;

	protected SVCConsistencyGroup(String systemName, String consistencyGroupName, String systemConsistencyGroupID)
	{
		// The base class gets a null name; getCGroupName below is overridden to build the name
		// instead.
		super(null);
		this.systemName = systemName;
		this.consistencyGroupName = consistencyGroupName;
		this.systemConsistencyGroupID = systemConsistencyGroupID;
	}

	/**
	 * @return the system name and the group name of a full name; the group name alone if there is no separator
	 */
	protected static String[] splitFullName(String fullName)
	{
		// Only the first separator counts: in the existing example, 0000020060C14FB2:CG1 splits
		// into 0000020060C14FB2 and CG1. If the group name itself holds a separator, it stays
		// whole in the second part.
		int i = fullName.indexOf(StorageIdentification.SEPARATOR);
		if (i < 0)
		{
			// With no separator there is no system part, so index 0 is null and the whole text is
			// the group name.
			return new String[] { null, fullName };
		}
		return new String[] { fullName.substring(0, i), fullName.substring(i + 1) };
	}

	@Override
	public String getCGroupName()
	{
		// A null system name gives the bare group name, which matches what splitFullName returns
		// for a name without a separator.
		return (systemName == null) ? consistencyGroupName : systemName + StorageIdentification.SEPARATOR + consistencyGroupName;
	}

	public String getConsistencyGroupName()
	{
		return consistencyGroupName;
	}

	public String getSystemName()
	{
		return systemName;
	}

	public void setSystemName(String systemName)
	{
		this.systemName = systemName;
	}

	public String getSystemConsistencyGroupID()
	{
		return systemConsistencyGroupID;
	}

	public void setSystemConsistencyGroupID(String systemConsistencyGroupID)
	{
		this.systemConsistencyGroupID = systemConsistencyGroupID;
	}

	public int getGroupState()
	{
		return groupState;
	}

	public void setGroupState(int groupState)
	{
		this.groupState = groupState;
	}

	public PrimaryCluster getPrimary()
	{
		return primary;
	}

	public void setPrimary(PrimaryCluster primary)
	{
		this.primary = primary;
	}

	/**
	 * Shows the full name, so the text changes whenever setSystemName is called.
	 */
	@Override
	public String toString()
	{
		return getCGroupName();
	}
}
