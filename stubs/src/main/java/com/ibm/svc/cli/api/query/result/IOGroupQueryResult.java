/*
 * Stand-in for the SVC CLI API (a device client library): the answer to the IOGroupQuery query, read off the
 * cluster's delimited listing.
 */
package com.ibm.svc.cli.api.query.result;

import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.IOGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class IOGroupQueryResult extends CliResult {
	public IOGroupQueryResult(int returnCode, String output, String error) {
		super(returnCode, output, error);
	}

	public Collection<IOGroup> getIOGroups() {
		Collection<IOGroup> groups = new ArrayList<IOGroup>();
		for (Map<String, String> record : getRecords()) {
			groups.add(new IOGroup(record));
		}
		return groups;
	}
}
