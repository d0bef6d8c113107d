/*
 * Stand-in for the SVC CLI API (a device client library): the query "svcinfo lssystem -delim :".
 */
package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CliCommand;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.query.result.ProductIDQueryResult;

public class ProductNameQuery extends CliCommand {
	public ProductNameQuery() {
		super("svcinfo lssystem -delim :");
	}

	@Override
	protected CliResult createResult(int returnCode, String output, String error) {
		return new ProductIDQueryResult(returnCode, output, error, false);
	}
}
