/*
 * Base of the z/OS connection descriptors. It adds the system and sysplex names, which decide how
 * sessions attach to the host. The two isZOSAssociation methods read those names: at most one of
 * them is true, and both are false while the names are still unknown. Subclasses choose the type
 * name and pass it through the constructors.
 */
package com.ibm.csm.common.connections;

import java.net.InetSocketAddress;

/**
 * A connection to a z/OS host. The host tells its system name and the name of its sysplex; a
 * null sysplex name is not known yet, an empty one means the system is in no sysplex. A session
 * is associated with the connection through the sysplex when there is one, else through the
 * system.
 */
public abstract class ZOSConnectionDescriptor extends ConnectionDescriptor
{
	private static final long serialVersionUID = 1L;

	private String sysplexName;
	private String systemName;

	protected ZOSConnectionDescriptor(String type)
	{
		super(type);
	}

	protected ZOSConnectionDescriptor(String type, InetSocketAddress socketAddress)
	{
		super(type, socketAddress);
	}

	protected ZOSConnectionDescriptor(String type, ConnectionDescriptor other)
	{
		super(type, other);
		// Any other kind of descriptor has no z/OS names, so both names stay null, which means not
		// known yet.
		if (other instanceof ZOSConnectionDescriptor) {
			sysplexName = ((ZOSConnectionDescriptor) other).sysplexName;
			systemName = ((ZOSConnectionDescriptor) other).systemName;
		}
	}

	public String getSysplexName()
	{
		return sysplexName;
	}

	public void setSysplexName(String sysplexName)
	{
		this.sysplexName = sysplexName;
	}

	public String getSystemName()
	{
		return systemName;
	}

	public void setSystemName(String systemName)
	{
		this.systemName = systemName;
	}

	/** @return true if the host is in a sysplex, so sessions associate with the sysplex */
	public boolean isZOSAssociationASysplex()
	{
		// For example, "PLEX1" gives true, while both null and "" give false.
		return sysplexName != null && sysplexName.length() > 0;
	}

	/** @return true if the host is a system in no sysplex, so sessions associate with the system */
	public boolean isZOSAssociationASystem()
	{
		// Sysplex "" with system "SYS1" gives true. Sysplex "PLEX1" with system "SYS1" gives
		// false, because the sysplex takes precedence. A null or empty system name gives false.
		return !isZOSAssociationASysplex() && systemName != null && systemName.length() > 0;
	}

	@Override
	public boolean isSupportedOnZSystems()
	{
		return true;
	}

	/**
	 * Every z/OS connection, IP or native, reports that it can be deactivated.
	 */
	@Override
	public boolean supportsDeactivation()
	{
		return true;
	}
}
