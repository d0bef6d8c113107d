/*
 * Stand-in for the SVC CLI API (a device client library): the query "svcinfo lscluster -delim :".
 */
package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CliCommand;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.query.result.ClusterQueryResult;

public class ClusterQuery extends CliCommand {
	public ClusterQuery() {
		super("svcinfo lscluster -delim :");
	}

	@Override
	protected CliResult createResult(int returnCode, String output, String error) {
		return new ClusterQueryResult(returnCode, output, error);
	}
}
