/*
 * Stand-in for the SVC CLI API (a device client library): the answer to the ProductNameQuery and ProductIDQuery query, read off the
 * cluster's delimited listing.
 */
package com.ibm.svc.cli.api.query.result;

import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.CLIEnvironment.Platform;

import java.util.Map;

public class ProductIDQueryResult extends CliResult {
	private final Platform platform;

	/**
	 * @param fromNodes true for the node listing (the product machine type of the configuration
	 *            node), false for the system view (its product name)
	 */
	public ProductIDQueryResult(int returnCode, String output, String error, boolean fromNodes) {
		super(returnCode, output, error);
		Platform p = Platform.Unknown;
		if (fromNodes) {
			for (Map<String, String> record : getRecords()) {
				if ("yes".equals(record.get("config_node"))) {
					p = Platform.fromMachineType(record.get("product_mtm"));
				}
			}
		} else {
			p = Platform.fromProductName(getAttributes().get("product_name"));
		}
		platform = p;
	}

	public Platform getPlatform() {
		return platform;
	}

	/** @return the product ID of the platform; the SVC one if the platform is unknown */
	public String getProductID() {
		return platform.getProductID();
	}
}
