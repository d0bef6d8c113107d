/*
 * Stand-in for the XIV client API (a device client library): a connection of the system to a port
 * of a remote target system.
 */
package com.ibm.replication.hw.xiv.connectivity;

public class ConnectivityTarget {
	private final String id;
	private final String targetName;
	private final String targetID;
	private final String localIPPort;
	private final String remotePortAddress;
	private final String remoteSystemSerial;

	public ConnectivityTarget(String id, String targetName, String targetID, String localIPPort, String remotePortAddress,
		String remoteSystemSerial) {
		this.id = id;
		this.targetName = targetName;
		this.targetID = targetID;
		this.localIPPort = localIPPort;
		this.remotePortAddress = remotePortAddress;
		this.remoteSystemSerial = remoteSystemSerial;
	}

	public String getId() {
		return id;
	}

	public String getTargetName() {
		return targetName;
	}

	public String getTargetID() {
		return targetID;
	}

	public String getLocalIPPort() {
		return localIPPort;
	}

	/** @return empty: the stand-in's systems connect over IP only */
	public String getLocalFCPort() {
		return "";
	}

	public String getRemotePortAddress() {
		return remotePortAddress;
	}

	public String getRemoteSystemVersion() {
		return "11.6.2";
	}

	public String getRemoteSystemSerial() {
		return remoteSystemSerial;
	}
}
