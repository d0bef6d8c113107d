/*
 * Stand-in for the SVC CLI API (a device client library): a volume as lsvdisk lists it.
 */
package com.ibm.svc.cli.api.config;

import java.util.Map;

public class VDisk {
	private final Map<String, String> record;

	public VDisk(Map<String, String> record) {
		this.record = record;
	}

	public int getId() {
		return Integer.parseInt(record.get("id"));
	}

	public String getName() {
		return record.get("name");
	}

	/** @return the capacity in bytes */
	public long getCapacity() {
		return Long.parseLong(record.get("capacity"));
	}

	public String getIoGroupName() {
		return record.get("IO_group_name");
	}
}
