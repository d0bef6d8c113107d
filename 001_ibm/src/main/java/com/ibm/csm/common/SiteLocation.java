/*
 * Holds an immutable pair of site ID and site name, both set once in the constructor and never
 * changed afterwards.
 */
package com.ibm.csm.common;

/**
 * A site location of the element catalog: a named place that storage systems are assigned to, so
 * that the roles of a session can be tied to sites.
 */
public class SiteLocation implements Entity
{
	private static final long serialVersionUID = 1L;

	private final int siteLocationID;
	private final String siteLocationName;

	public SiteLocation(int siteLocationID, String siteLocationName)
	{
		this.siteLocationID = siteLocationID;
		this.siteLocationName = siteLocationName;
	}

	public int getSiteLocationID()
	{
		return siteLocationID;
	}

	public String getSiteLocationName()
	{
		return siteLocationName;
	}

	@Override
	public String toString()
	{
		// Joins ID and name with a colon; for example, ID 3 and name Main give 3:Main.
		return siteLocationID + ":" + siteLocationName;
	}
}
