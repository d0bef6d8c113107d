/*
 * Immutable pair of a version string and a build level string. CSMVersionFinder sets both to
 * UNKNOWN for a component the resource does not list.
 */
package com.ibm.csm.common.version;

import java.io.Serializable;

/**
 * The version and build level of one component of the server.
 */
public class ComponentVersion implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String version;
	private final String buildLevel;

	public ComponentVersion(String version, String buildLevel)
	{
		this.version = version;
		this.buildLevel = buildLevel;
	}

	public String getVersion()
	{
		return version;
	}

	public String getBuildLevel()
	{
		return buildLevel;
	}
}
