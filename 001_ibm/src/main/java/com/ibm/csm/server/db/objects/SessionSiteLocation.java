/*
 * Links one session to a site location, keeping the site's numeric ID and name alongside the
 * session name, all set at construction.
 */
package com.ibm.csm.server.db.objects;

public class SessionSiteLocation {
	private int sitelocationID;
	private String siteName;
	private String sessionName;
	
	public SessionSiteLocation(int siteLocationID, String siteName, String sessionName) {
		sitelocationID = siteLocationID;
		this.siteName = siteName;
		this.sessionName = sessionName;
	}

	public int getSitelocationID() {
		return sitelocationID;
	}

	public String getSiteName() {
		return siteName;
	}

	public String getSessionName() {
		return sessionName;
	}
	
	
}
