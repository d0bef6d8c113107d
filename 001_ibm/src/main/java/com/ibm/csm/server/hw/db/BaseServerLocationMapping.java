/*
 * Holds the server location and site location ID that every family's stored mapping shares. The
 * location is fixed at construction, while setSiteLocationID can change the site afterwards.
 */
package com.ibm.csm.server.hw.db;

import java.io.Serializable;

/**
 * The part of a server location mapping that all hardware families share: the server location
 * (the address or name the server reaches the hardware through) and the ID of the site location
 * the hardware stands in.
 */
public abstract class BaseServerLocationMapping implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String serverLocation;

	/**
	 * Not final, so a new site can be applied to a mapping that is already loaded.
	 */
	private int siteLocationID;

	/**
	 * @param serverLocation the server location
	 * @param siteLocationID the ID of the site location, 0 when none is set
	 */
	protected BaseServerLocationMapping(String serverLocation, int siteLocationID)
	{
		this.serverLocation = serverLocation;
		this.siteLocationID = siteLocationID;
	}

	public String getServerLocation()
	{
		return serverLocation;
	}

	public int getSiteLocationID()
	{
		return siteLocationID;
	}

	public void setSiteLocationID(int siteLocationID)
	{
		this.siteLocationID = siteLocationID;
	}

	@Override
	public String toString()
	{
		// Location host1 with site 2 prints as "host1 (site 2)".
		return serverLocation + " (site " + siteLocationID + ")";
	}
}
