/*
 * Immutable event with three constructor shapes: a location event whose updated id and name equal
 * the old ones, a location event with separate old and updated id and name, and a session event
 * that names only the session.
 */
package com.ibm.csm.common.events;

import com.ibm.csm.common.communication.CSMEvent;

/**
 * A change of site locations: a location was updated (1) or removed (2), or the locations of a
 * session were modified (3).
 */
public class SiteLocationEvent extends CSMEvent
{
	private static final long serialVersionUID = 1L;

	public static final int UPDATED = 1;
	public static final int REMOVED = 2;
	public static final int SESSION_MODIFIED = 3;

	private final int eventType;
	private final int siteLocationID;
	private final String siteLocationName;
	private final int updatedSiteLocationID;
	private final String updatedSiteLocationName;
	private final String sessionName;

	public SiteLocationEvent(int eventType, int siteLocationID, String siteLocationName)
	{
		// The updated id and name repeat the given ones; for example, removing location 4 named
		// East reports 4 and East in both pairs.
		this(eventType, siteLocationID, siteLocationName, siteLocationID, siteLocationName);
	}

	public SiteLocationEvent(int eventType, int siteLocationID, String siteLocationName, int updatedSiteLocationID,
			String updatedSiteLocationName)
	{
		this.eventType = eventType;
		this.siteLocationID = siteLocationID;
		this.siteLocationName = siteLocationName;
		this.updatedSiteLocationID = updatedSiteLocationID;
		this.updatedSiteLocationName = updatedSiteLocationName;
		// Location events never name a session.
		this.sessionName = null;
	}

	public SiteLocationEvent(int eventType, String sessionName)
	{
		this.eventType = eventType;
		// A session event carries no location: both ids are -1 and both names are null.
		this.siteLocationID = -1;
		this.siteLocationName = null;
		this.updatedSiteLocationID = -1;
		this.updatedSiteLocationName = null;
		this.sessionName = sessionName;
	}

	public int getEventType() { return eventType; }
	public int getSiteLocationID() { return siteLocationID; }
	public String getSiteLocationName() { return siteLocationName; }
	public int getUpdatedSiteLocationID() { return updatedSiteLocationID; }
	public String getUpdatedSiteLocationName() { return updatedSiteLocationName; }
	public String getSessionName() { return sessionName; }
}
