/*
 * Site location made of a numeric ID and a name; the final fields and final class keep both fixed
 * after construction.
 */
package com.ibm.csm.server.db.objects;

public final class SiteLocation {
	private final int sitelocationID;
	private final String siteName;

	
	public SiteLocation(int siteLocationID, String siteName) {
		super();
		sitelocationID =siteLocationID;
		this.siteName = siteName;
	}
	
	public int getSitelocationID() {
		return sitelocationID;
	}

	public String getSiteName() {
		return siteName;
	}
	
	
}
