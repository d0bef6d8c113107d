/*
 * Immutable holder pairing a user name with a password, with value equality over both fields and a
 * toString that reports only whether the password is set.
 */
package com.ibm.csm.server.security.tpc;

public class TPCUser {

	private final String username, password;
	
	public TPCUser(String username, String password) {
		this.username = username;
		this.password = password;
	}
	
	public String getUserName() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}
	
	@Override
	public String toString() {
		return "TPCUser {username: " + getUserName() + 
				", password: " + (getPassword() == null ? "null" : "<defined>") + "}";
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TPCUser))
			return false;
		TPCUser that = (TPCUser)o;
		// String.valueOf turns a null field into "null", so the comparison does not throw;
		// hashCode uses the same conversion, which keeps it consistent with equals.
		return (String.valueOf(this.username).equals(String.valueOf(that.username))) && 
				(String.valueOf(this.password).equals(String.valueOf(that.password)));
	}

	@Override
	public int hashCode() {
		int prime = 37;
		int value = 1;
		// The result works out to 37*(37+h(username))+h(password), wrapping on int overflow.
		value = prime * value + String.valueOf(this.username).hashCode();
		value = prime * value + String.valueOf(this.password).hashCode();
		return value;
	}
}
