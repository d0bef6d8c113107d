/*
 * Stand-in for the SVC CLI API (a device client library): a cluster as lscluster lists it.
 */
package com.ibm.svc.cli.api.config;

import java.util.Map;

public class Cluster {
	private final Map<String, String> record;

	public Cluster(Map<String, String> record) {
		this.record = record;
	}

	public String getId() {
		return record.get("id");
	}

	public String getName() {
		return record.get("name");
	}

	public String getAlias() {
		return record.get("id_alias");
	}

	public boolean isLocal() {
		return "local".equals(record.get("location"));
	}

	public String getIpAddress() {
		return record.get("cluster_IP_address");
	}

	public String getIPv6Address() {
		return record.get("cluster_IPv6_address");
	}
}
