/*
 * Stand-in for the SVC CLI API (a device client library): the answer to the VDiskSEQuery query, read off the
 * cluster's delimited listing.
 */
package com.ibm.svc.cli.api.query.result;

import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.VDiskSE;

import java.util.Map;

public class VDiskSEQueryResult extends CliResult {
	public VDiskSEQueryResult(int returnCode, String output, String error) {
		super(returnCode, output, error);
	}

	/** @return the space-efficient copy of the named volume, or null if it has none */
	public VDiskSE getVDiskByName(String name) {
		for (Map<String, String> record : getRecords()) {
			if (record.get("vdisk_name").equals(name)) {
				return new VDiskSE(record);
			}
		}
		return null;
	}
}
