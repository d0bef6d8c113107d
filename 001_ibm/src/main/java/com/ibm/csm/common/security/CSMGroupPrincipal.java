/*
 * A principal whose getType returns TYPE_GROUP, so CSMPrincipal.equals never matches it with a
 * user or a trusted client that has the same name.
 */
package com.ibm.csm.common.security;

/**
 * A group of users, of the local registry or of LDAP. Its permissions are those of every member.
 */
public class CSMGroupPrincipal extends CSMPrincipal
{
	private static final long serialVersionUID = 1L;

	public CSMGroupPrincipal(String name)
	{
		super(name);
	}

	@Override
	public int getType()
	{
		return TYPE_GROUP;
	}
}
