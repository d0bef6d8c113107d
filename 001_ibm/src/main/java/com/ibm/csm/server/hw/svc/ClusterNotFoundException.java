/*
 * Signals that a cluster looked up by name or id was not found, and keeps that name for
 * getDeviceName.
 */
package com.ibm.csm.server.hw.svc;

public class ClusterNotFoundException extends SVCMemoryMapException {
	
	private static final long serialVersionUID = 1L;

	private String deviceName;
	
	/**
	 * This form leaves deviceName null.
	 */
	public ClusterNotFoundException() {
		super();
	}
	
	public ClusterNotFoundException(String deviceName) {
		super("Cluster with name or id of " + deviceName + " was not found");
		this.deviceName = deviceName; 
	}
	
	public String getDeviceName() {
		return deviceName;
	}

}
