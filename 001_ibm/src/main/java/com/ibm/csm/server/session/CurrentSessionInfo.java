package com.ibm.csm.server.session;

import com.ibm.csm.common.policy.CopyRules;

/**
 * This class is a "struct" wrapper for the current
 * session information...
 * 
 * The current session information can be all the sessions
 * properties such as the "sessionName" <code>String</code>
 * and the "copyRules" <code>CopyRules</code> object.
 * 
 * @see com.ibm.csm.common.policy.CopyRules
 */
final class CurrentSessionInfo {
	/**
	 * All three fields are set by the constructor and may be null.
	 */
	private String sessionName = null;
	private CopyRules copyRules = null;
	private String state = null;

	/**
	 * @return Returns the state.
	 */
	public String getState() {
		return state;
	}
	/**
	 * @param state The state to set.
	 */
	public void setState(String state) {
		this.state = state;
	}
	/**
	 * Constructor
	 * @param sessionName
	 * @param copyRules
	 * @param state
	 */
	CurrentSessionInfo(String sessionName, CopyRules copyRules, String state) {
		// The constructor goes through the setters, so any logic added to a setter applies at
		// construction too.
		setSessionName(sessionName);
		setCopyRules(copyRules);
		setState(state);
	}
	/**
	 * @return Returns the copyRules.
	 */
	public CopyRules getCopyRules() {
		return copyRules;
	}
	/**
	 * @param copyRules The copyRules to set.
	 */
	public void setCopyRules(CopyRules copyRules) {
		this.copyRules = copyRules;
	}
	/**
	 * @return Returns the sessionName.
	 */
	public String getSessionName() {
		return sessionName;
	}
	/**
	 * @param sessionName The sessionName to set.
	 */
	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}
	
	/**
	 * Prints one field per line using the platform line separator. A null field prints as "null".
	 */
	public String toString() {
		StringBuffer strbuf = new StringBuffer();
		strbuf.append("SessionName: ").append(getSessionName()).append(
				System.getProperty("line.separator"));
		strbuf.append("   State: ").append(getState()).append(
				System.getProperty("line.separator"));
		strbuf.append("   Rules: ").append(getCopyRules()).append(
				System.getProperty("line.separator"));
		return strbuf.toString();
	}
	
}
