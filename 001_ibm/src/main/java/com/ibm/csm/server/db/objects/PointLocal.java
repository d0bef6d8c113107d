/*
 * Record of one point: its ID, number, session ID and owning copy set ID, all fixed at
 * construction and only read through getters.
 */
package com.ibm.csm.server.db.objects;

public class PointLocal {
	private String pointID;
	private int pointNumber;
	private String sessionID;
	private String copysetID;

	public PointLocal(String pointID, int pointNumber, String sessionID, String copysetID) {
		super();
		this.pointID = pointID;
		this.pointNumber = pointNumber;
		this.sessionID = sessionID;
		this.copysetID = copysetID;
	}

	public String getCopysetID() {
		return copysetID;
	}

	public String getPointID() {
		return pointID;
	}

	public int getPointNumber() {
		return pointNumber;
	}

	public String getSessionID() {
		return sessionID;
	}

}
