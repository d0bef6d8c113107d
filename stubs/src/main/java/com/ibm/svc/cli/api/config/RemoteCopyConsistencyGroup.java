/*
 * Stand-in for the SVC CLI API (a device client library): a remote copy consistency group as
 * lsrcconsistgrp lists it. The state is the index of the CLI's state name in STATES; the primary
 * is 1 master, 2 aux, 0 none; the copy type is 3 metro (synchronous), 2 global (asynchronous),
 * -1 none yet.
 */
package com.ibm.svc.cli.api.config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RemoteCopyConsistencyGroup {
	public static final List<String> STATES = Arrays.asList("empty", "inconsistent_stopped", "inconsistent_copying",
		"consistent_stopped", "consistent_synchronized", "idling", "idling_disconnected", "inconsistent_disconnected",
		"consistent_disconnected", "consistent_copying");

	private final Map<String, String> record;

	public RemoteCopyConsistencyGroup(Map<String, String> record) {
		this.record = record;
	}

	public int getId() {
		return Integer.parseInt(record.get("id"));
	}

	public String getName() {
		return record.get("name");
	}

	public String getMasterClusterName() {
		return record.get("master_cluster_name");
	}

	public int getState() {
		return STATES.indexOf(record.get("state"));
	}

	public int getPrimary() {
		String primary = record.get("primary");
		return "master".equals(primary) ? 1 : "aux".equals(primary) ? 2 : 0;
	}

	public int getCopyType() {
		String type = record.get("copy_type");
		return "metro".equals(type) ? 3 : "global".equals(type) ? 2 : -1;
	}
}
