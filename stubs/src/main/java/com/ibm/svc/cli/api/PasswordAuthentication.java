/*
 * Stand-in for the SVC CLI API (a device client library): sign-on with a user and password.
 */
package com.ibm.svc.cli.api;

public class PasswordAuthentication extends Authentication {
	private final String password;

	public PasswordAuthentication(String user, char[] password) {
		super(user);
		this.password = password == null ? "" : new String(password);
	}

	@Override
	boolean accepts(InMemoryCluster cluster) {
		return password.equals(cluster.getPassword(getUser()));
	}
}
