/*
 * A principal with TYPE_TRUSTED_CLIENT, so it never equals a user or a group that has the same
 * name.
 */
package com.ibm.csm.common.security;

/**
 * A client program that logs in with a certificate instead of a password.
 */
public class CSMTrustedClientPrincipal extends CSMPrincipal
{
	private static final long serialVersionUID = 1L;

	public CSMTrustedClientPrincipal(String name)
	{
		super(name);
	}

	@Override
	public int getType()
	{
		return TYPE_TRUSTED_CLIENT;
	}
}
