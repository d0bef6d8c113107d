package com.ibm.storage.csm.gui.hw;
public class StorageSystem {
	protected com.ibm.replication.hw.StorageSystem baseStorageSystem;
	public StorageSystem(com.ibm.replication.hw.StorageSystem s) {}
	public StorageSystem(com.ibm.replication.hw.StorageSystem s, String t) {}
	public StorageSystem(String a, String b, String c, String d) {}
	public StorageSystem(String a, String b, String c, String d, PSTCopierSourceData p) {}
	public String getStatusString() { return null; }
	public String getStatusStringLong() { return null; }
	public String getStateString() { return null; }
	public String getRemoteStatus() { return null; }
	public String getRemoteState() { return null; }
}
