/*
 * Stand-in for the SVC CLI API (a device client library): the query "svcinfo lssevdiskcopy -bytes -delim :".
 */
package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CliCommand;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.query.result.VDiskSEQueryResult;

public class VDiskSEQuery extends CliCommand {
	public VDiskSEQuery() {
		super("svcinfo lssevdiskcopy -bytes -delim :");
	}

	@Override
	protected CliResult createResult(int returnCode, String output, String error) {
		return new VDiskSEQueryResult(returnCode, output, error);
	}
}
