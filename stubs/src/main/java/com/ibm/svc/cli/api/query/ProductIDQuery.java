/*
 * Stand-in for the SVC CLI API (a device client library): the query "svcinfo lsnode -delim :".
 */
package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CliCommand;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.query.result.ProductIDQueryResult;

public class ProductIDQuery extends CliCommand {
	public ProductIDQuery() {
		super("svcinfo lsnode -delim :");
	}

	@Override
	protected CliResult createResult(int returnCode, String output, String error) {
		return new ProductIDQueryResult(returnCode, output, error, true);
	}
}
