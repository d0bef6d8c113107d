/*
 * Holds logon credentials, with the password kept as a char array that is copied on the way in and
 * on the way out.
 */
package com.ibm.csm.common.connections;

import java.io.Serializable;

/**
 * The user name and password a server logs on to a host system with.
 */
public class PasswordAuthentication implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String userName;
	private final char[] password;

	public PasswordAuthentication(String userName, char[] password)
	{
		this.userName = userName;
		// A null password becomes an empty array, so getPassword never returns null; cloning means
		// later changes to the caller's array leave this copy unchanged.
		this.password = (password == null) ? new char[0] : password.clone();
	}

	public String getUserName()
	{
		return userName;
	}

	/** @return a copy of the password */
	public char[] getPassword()
	{
		return password.clone();
	}
}
