/*
 * Stand-in for the PST copier (heat map transfer) daemon library (outside code): a storage system
 * the daemon serves, by its device ID (manufacturer.type-plant and serial, e.g. IBM.2107-75FA121)
 * and the HMC that manages it.
 */
package com.ibm.storage.ess.et.sldt.entity;

public class DS8KDevice {

	private String deviceId;
	private String user;
	private String pwd;
	private String primaryHmcIp;
	private String secondaryHmcIp;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getPrimaryHmcIp() {
		return primaryHmcIp;
	}

	public void setPrimaryHmcIp(String primaryHmcIp) {
		this.primaryHmcIp = primaryHmcIp;
	}

	public String getSecondaryHmcIp() {
		return secondaryHmcIp;
	}

	public void setSecondaryHmcIp(String secondaryHmcIp) {
		this.secondaryHmcIp = secondaryHmcIp;
	}

	public String toString() {
		return deviceId + "@" + primaryHmcIp + (secondaryHmcIp == null ? "" : "," + secondaryHmcIp);
	}
}
