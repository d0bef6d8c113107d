/*
 * Stand-in for the SVC CLI API (a device client library): a space-efficient volume copy as
 * lssevdiskcopy lists it.
 */
package com.ibm.svc.cli.api.config;

import java.util.Map;

public class VDiskSE {
	private final Map<String, String> record;

	public VDiskSE(Map<String, String> record) {
		this.record = record;
	}

	public int getVdiskId() {
		return Integer.parseInt(record.get("vdisk_id"));
	}

	public String getVdiskName() {
		return record.get("vdisk_name");
	}

	/** @return the capacity in bytes */
	public long getCapacity() {
		return Long.parseLong(record.get("capacity"));
	}

	public boolean getAutoexpand() {
		return "on".equals(record.get("autoexpand"));
	}

	public int getGrainsize() {
		return Integer.parseInt(record.get("grainsize"));
	}
}
