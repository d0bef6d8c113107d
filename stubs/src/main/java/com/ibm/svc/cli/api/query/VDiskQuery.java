/*
 * Stand-in for the SVC CLI API (a device client library): the query "svcinfo lsvdisk -bytes -delim :".
 */
package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CliCommand;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.query.result.VDiskQueryResult;

public class VDiskQuery extends CliCommand {
	public VDiskQuery() {
		super("svcinfo lsvdisk -bytes -delim :");
	}

	@Override
	protected CliResult createResult(int returnCode, String output, String error) {
		return new VDiskQueryResult(returnCode, output, error);
	}
}
