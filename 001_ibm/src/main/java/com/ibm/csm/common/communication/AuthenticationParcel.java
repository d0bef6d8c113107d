/*
 * Carries the client's credentials as the first request of a connection, in one of three forms.
 * Each constructor sets one form and leaves the others null.
 */
package com.ibm.csm.common.communication;

import java.security.cert.Certificate;

/**
 * The first parcel of a client connection: who the client is. It holds a user name and password,
 * a session token, or the certificate of a trusted client.
 */
public class AuthenticationParcel extends BaseParcel
{
	private static final long serialVersionUID = 1L;

	private final String username;
	private final char[] password;
	private final String token;
	private final Certificate certificate;

	public AuthenticationParcel(String username, String password)
	{
		this.username = username;
		// The password is kept as a char array, and getPassword hands out a clone, so a caller can
		// wipe its own copy without changing the parcel.
		this.password = (password == null) ? null : password.toCharArray();
		this.token = null;
		this.certificate = null;
	}

	public AuthenticationParcel(String token)
	{
		this.username = null;
		this.password = null;
		this.token = token;
		this.certificate = null;
	}

	public AuthenticationParcel(Certificate certificate)
	{
		this.username = null;
		this.password = null;
		this.token = null;
		this.certificate = certificate;
	}

	public String getUsername() { return username; }
	public char[] getPassword() { return password == null ? null : password.clone(); }
	public String getToken() { return token; }
	public Certificate getCertificate() { return certificate; }

	@Override
	public String getTraceInfo()
	{
		// The trace shows the user name but never the password or token value. A parcel built with
		// a null token has a null user name too, so it also reports certificate.
		return super.getTraceInfo() + (username != null ? " user=" + username : token != null ? " token" : " certificate");
	}
}
