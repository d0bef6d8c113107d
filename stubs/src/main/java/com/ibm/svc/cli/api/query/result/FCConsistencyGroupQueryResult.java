/*
 * Stand-in for the SVC CLI API (a device client library): the answer to the FCConsistencyGroupQuery query, read off the
 * cluster's delimited listing.
 */
package com.ibm.svc.cli.api.query.result;

import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.FlashCopyConsistencyGroup;

import java.util.List;
import java.util.Map;

public class FCConsistencyGroupQueryResult extends CliResult {
	public FCConsistencyGroupQueryResult(int returnCode, String output, String error) {
		super(returnCode, output, error);
	}

	public FlashCopyConsistencyGroup[] getConsistencyGroups() {
		List<Map<String, String>> records = getRecords();
		FlashCopyConsistencyGroup[] groups = new FlashCopyConsistencyGroup[records.size()];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = new FlashCopyConsistencyGroup(records.get(i));
		}
		return groups;
	}
}
