/*
 * Stand-in for the SVC CLI API (a device client library): the query "svcinfo lsfcconsistgrp -delim :".
 */
package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CliCommand;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.query.result.FCConsistencyGroupQueryResult;

public class FCConsistencyGroupQuery extends CliCommand {
	public FCConsistencyGroupQuery() {
		super("svcinfo lsfcconsistgrp -delim :");
	}

	@Override
	protected CliResult createResult(int returnCode, String output, String error) {
		return new FCConsistencyGroupQueryResult(returnCode, output, error);
	}
}
