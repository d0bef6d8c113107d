/*
 * Stand-in for the SVC CLI API (a device client library): a FlashCopy consistency group as
 * lsfcconsistgrp lists it. Its status is given as a code, the index of the CLI's state name in
 * STATES (copying is 5).
 */
package com.ibm.svc.cli.api.config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FlashCopyConsistencyGroup {
	public static final List<String> STATES = Arrays.asList("empty", "idle_or_copied", "preparing", "prepared", "stopping",
		"copying", "stopped", "suspended");

	private final Map<String, String> record;

	public FlashCopyConsistencyGroup(Map<String, String> record) {
		this.record = record;
	}

	public int getId() {
		return Integer.parseInt(record.get("id"));
	}

	public String getName() {
		return record.get("name");
	}

	public int getStatus() {
		return STATES.indexOf(record.get("status"));
	}
}
