/*
 * Stand-in for the SVC CLI API (a device client library): the answer to the ClusterQuery query, read off the
 * cluster's delimited listing.
 */
package com.ibm.svc.cli.api.query.result;

import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.Cluster;

import java.util.Map;

public class ClusterQueryResult extends CliResult {
	public ClusterQueryResult(int returnCode, String output, String error) {
		super(returnCode, output, error);
	}

	/** @return the cluster the CLI is signed on to, or null if the query failed */
	public Cluster getLocalCluster() {
		for (Map<String, String> record : getRecords()) {
			Cluster cluster = new Cluster(record);
			if (cluster.isLocal()) {
				return cluster;
			}
		}
		return null;
	}
}
