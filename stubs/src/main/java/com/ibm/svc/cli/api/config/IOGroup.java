/*
 * Stand-in for the SVC CLI API (a device client library): an io group as lsiogrp lists it.
 */
package com.ibm.svc.cli.api.config;

import java.util.Map;

public class IOGroup {
	private final Map<String, String> record;

	public IOGroup(Map<String, String> record) {
		this.record = record;
	}

	public int getID() {
		return Integer.parseInt(record.get("id"));
	}

	public String getName() {
		return record.get("name");
	}

	public int getNodeCount() {
		return Integer.parseInt(record.get("node_count"));
	}

	public int getVDiskCount() {
		return Integer.parseInt(record.get("vdisk_count"));
	}

	public int getHostCount() {
		return Integer.parseInt(record.get("host_count"));
	}
}
