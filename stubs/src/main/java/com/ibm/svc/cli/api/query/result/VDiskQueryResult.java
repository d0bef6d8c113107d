/*
 * Stand-in for the SVC CLI API (a device client library): the answer to the VDiskQuery query, read off the
 * cluster's delimited listing.
 */
package com.ibm.svc.cli.api.query.result;

import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.VDisk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class VDiskQueryResult extends CliResult {
	public VDiskQueryResult(int returnCode, String output, String error) {
		super(returnCode, output, error);
	}

	public Collection<VDisk> getVDisks() {
		Collection<VDisk> vdisks = new ArrayList<VDisk>();
		for (Map<String, String> record : getRecords()) {
			vdisks.add(new VDisk(record));
		}
		return vdisks;
	}
}
