/*
 * Stand-in for the SVC CLI API (a device client library): the answer to the RCConsistencyGroupQuery query, read off the
 * cluster's delimited listing.
 */
package com.ibm.svc.cli.api.query.result;

import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.RemoteCopyConsistencyGroup;

import java.util.List;
import java.util.Map;

public class RCConsistencyGroupQueryResult extends CliResult {
	public RCConsistencyGroupQueryResult(int returnCode, String output, String error) {
		super(returnCode, output, error);
	}

	public RemoteCopyConsistencyGroup[] getConsistencyGroups() {
		List<Map<String, String>> records = getRecords();
		RemoteCopyConsistencyGroup[] groups = new RemoteCopyConsistencyGroup[records.size()];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = new RemoteCopyConsistencyGroup(records.get(i));
		}
		return groups;
	}
}
