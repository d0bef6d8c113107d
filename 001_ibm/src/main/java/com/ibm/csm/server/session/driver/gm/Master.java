/*
 * Holds the box name, logical subsystem, SSID and session ID that identify one master. The values
 * are set once by a constructor, either directly or read from a master selector, and are only read
 * afterwards.
 */
package com.ibm.csm.server.session.driver.gm;

import com.ibm.csm.server.session.driver.ESSGMMasterSelector;

/**
 * Class to contain some common information related to a Master.
 *
 */
public class Master {
	private String boxName;

	private int lss;

	private int ssid;

	private int sessionID;

	/**
	 * Reads the box name, LSS and SSID from the selector at construction time.
	 */
	public Master(final ESSGMMasterSelector masterSelector, final int sessionID) {
		this(masterSelector.getMaster(), masterSelector.getMasterLSS(), masterSelector.getMasterSSID(),
				sessionID);
	}


	public Master(final String boxName, final int lss, final int ssid, final int sessionID) {
		this.boxName = boxName;
		this.lss = lss;
		this.ssid = ssid;
		this.sessionID = sessionID;
	}

	public String getBoxName() {
		return boxName;
	}

	public int getLogicalSubsystem() {
		return lss;
	}

	public int getSSID() {
		return ssid;
	}

	public int getSessionID() {
		return sessionID;
	}
}
