/*
 * Stand-in for the XIV client API (a device client library): the user and password an XIV client
 * signs on with.
 */
package com.ibm.replication.hw.xiv;

public class PasswordCredentials {
	private final String userName;
	private final String password;

	public PasswordCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
