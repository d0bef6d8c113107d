/*
 * Stand-in for the SVC CLI API (a device client library): the query "svcinfo lsrcconsistgrp -delim :".
 */
package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CliCommand;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.query.result.RCConsistencyGroupQueryResult;

public class RCConsistencyGroupQuery extends CliCommand {
	public RCConsistencyGroupQuery() {
		super("svcinfo lsrcconsistgrp -delim :");
	}

	@Override
	protected CliResult createResult(int returnCode, String output, String error) {
		return new RCConsistencyGroupQueryResult(returnCode, output, error);
	}
}
