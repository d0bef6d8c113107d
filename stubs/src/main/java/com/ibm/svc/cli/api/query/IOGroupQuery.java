/*
 * Stand-in for the SVC CLI API (a device client library): the query "svcinfo lsiogrp -delim :".
 */
package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CliCommand;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.query.result.IOGroupQueryResult;

public class IOGroupQuery extends CliCommand {
	public IOGroupQuery() {
		super("svcinfo lsiogrp -delim :");
	}

	@Override
	protected CliResult createResult(int returnCode, String output, String error) {
		return new IOGroupQueryResult(returnCode, output, error);
	}
}
