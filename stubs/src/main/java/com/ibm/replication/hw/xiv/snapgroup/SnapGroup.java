/*
 * Stand-in for the XIV client API (a device client library): a snap group, the snapshots taken of
 * a consistency group at one time, as the system lists it.
 */
package com.ibm.replication.hw.xiv.snapgroup;

public class SnapGroup {
	private final String name;
	private final String snapshotTime;
	private final String deletePriority;
	private final boolean locked;
	private final boolean modified;

	public SnapGroup(String name, String snapshotTime, String deletePriority, boolean locked, boolean modified) {
		this.name = name;
		this.snapshotTime = snapshotTime;
		this.deletePriority = deletePriority;
		this.locked = locked;
		this.modified = modified;
	}

	public String getName() {
		return name;
	}

	/** @return the time the snapshots were taken, yyyy-MM-dd HH:mm:ss in the system's time zone */
	public String getSnapshotTime() {
		return snapshotTime;
	}

	public String getDeletePriority() {
		return deletePriority;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isModified() {
		return modified;
	}
}
