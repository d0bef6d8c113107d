/*
 * Result holding a list of names and a flag, both of which can be changed through setters after
 * construction. names is never null, because the field starts empty and setNames replaces null
 * with an empty list.
 */
package com.ibm.csm.common.security;

import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the users or groups a registry query found. The LDAP flag tells that the LDAP
 * part of a combined query failed, so that the list holds only the local names.
 */
public class UserListResult extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private List<String> names = new ArrayList<String>();
	/**
	 * False unless setLdapQueryFailure sets it.
	 */
	private boolean ldapQueryFailure = false;

	public UserListResult()
	{
		super();
	}

	public UserListResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public UserListResult(String msgKey, String[] inserts, List<String> names)
	{
		super(msgKey, inserts);
		setNames(names);
	}

	public List<String> getNames()
	{
		return names;
	}

	public void setNames(List<String> names)
	{
		// A non-null list is kept as it is, not copied, so later changes the caller makes to it
		// show up here.
		this.names = (names == null) ? new ArrayList<String>() : names;
	}

	public boolean isLdapQueryFailure()
	{
		return ldapQueryFailure;
	}

	public void setLdapQueryFailure(boolean ldapQueryFailure)
	{
		this.ldapQueryFailure = ldapQueryFailure;
	}
}
