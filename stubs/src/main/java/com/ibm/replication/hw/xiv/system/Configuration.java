/*
 * Stand-in for the XIV client API (a device client library): who an XIV system is.
 */
package com.ibm.replication.hw.xiv.system;

public class Configuration {
	private final String serialNumber;
	private final String systemName;
	private final String model;
	private final String systemID;

	public Configuration(String serialNumber, String systemName, String model, String systemID) {
		this.serialNumber = serialNumber;
		this.systemName = systemName;
		this.model = model;
		this.systemID = systemID;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getSystemName() {
		return systemName;
	}

	public String getModel() {
		return model;
	}

	public String getSystemID() {
		return systemID;
	}
}
