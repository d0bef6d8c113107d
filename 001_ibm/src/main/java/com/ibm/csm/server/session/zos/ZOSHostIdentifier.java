/*
 * Immutable pair of a z/OS sysplex name and system name; isSysplex decides from the sysplex name
 * alone whether the host belongs to a real sysplex.
 */
package com.ibm.csm.server.session.zos;

/**
 * The sysplex and system names of a z/OS host, as given for its address in the connection alias
 * file. A host that is not part of a sysplex is named with NON_SYSPLEX_NAME (or no sysplex name).
 */
public class ZOSHostIdentifier
{
	/** The sysplex name that a system outside any sysplex reports. */
	public static final String NON_SYSPLEX_NAME = "LOCAL";

	private final String sysplexName;

	private final String systemName;

	public ZOSHostIdentifier(String sysplexName, String systemName)
	{
		this.sysplexName = sysplexName;
		this.systemName = systemName;
	}

	public String getSysplexName()
	{
		return sysplexName;
	}

	public String getSystemName()
	{
		return systemName;
	}

	/**
	 * True when a sysplex name other than NON_SYSPLEX_NAME is given.
	 */
	public boolean isSysplex()
	{
		// Null, blank, or the local marker (ignoring case and surrounding spaces) all count as not
		// a sysplex. For example, " local " gives false and "PLEX1" gives true.
		return sysplexName != null && sysplexName.trim().length() > 0
				&& !NON_SYSPLEX_NAME.equalsIgnoreCase(sysplexName.trim());
	}

	@Override
	public String toString()
	{
		return "[sysplex:" + sysplexName + ", system:" + systemName + "]";
	}
}
