/*
 * Holds a server version string and a table of component versions keyed by component name.
 */
package com.ibm.csm.server.hw;

import java.util.Hashtable;

public final class VersionInfo
{
	private String		serverVersion		= "UNKNOWN";

	private Hashtable	componentVersions	= new Hashtable();

	public VersionInfo()
	{
	}
	
	public VersionInfo(String serverVersion)
	{
		setServerVersion(serverVersion);
	}

	public void setServerVersion(String serverVersion)
	{
		// Null maps to "UNKNOWN", the same value a new instance starts with.
		if (serverVersion == null)
			this.serverVersion = "UNKNOWN";
		else
			this.serverVersion = serverVersion;
	}

	public String getServerVersion()
	{
		return this.serverVersion;
	}

	public void addComponent(String componentName, String version)
	{
		// A pair with a null name or a null version is skipped without notice.
		if ((componentName != null) && (version != null))
			this.componentVersions.put(componentName,version);
	}

	public String getComponentVersion(String componentName)
	{
		// Returns null for a name that was never added.
		return (String)this.componentVersions.get(componentName);
	}

}
