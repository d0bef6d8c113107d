/*
 * Stand-in for the SVC CLI API (a device client library): how a CLI session signs on to a cluster.
 */
package com.ibm.svc.cli.api;

public abstract class Authentication {
	private final String user;

	protected Authentication(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	/**
	 * @return true if the cluster accepts this sign-on
	 */
	abstract boolean accepts(InMemoryCluster cluster);
}
