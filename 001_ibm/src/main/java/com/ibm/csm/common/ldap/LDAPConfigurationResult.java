/*
 * Carries a message key with inserts and, when built with the third constructor, the LDAP
 * configuration that was read; the other constructors leave it null. The one-argument constructor
 * and the configuration constructor pass an empty insert array.
 */
package com.ibm.csm.common.ldap;

import com.ibm.csm.common.results.CmdResult;

/**
 * The result of reading the LDAP configuration, with the configuration when there is one.
 */
public class LDAPConfigurationResult extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private LDAPConfiguration configuration;

	public LDAPConfigurationResult(String msgKey)
	{
		super(msgKey, new String[0]);
	}

	public LDAPConfigurationResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public LDAPConfigurationResult(String msgKey, LDAPConfiguration configuration)
	{
		super(msgKey, new String[0]);
		this.configuration = configuration;
	}

	/** @return the configuration, or null when none is set */
	public LDAPConfiguration getConfiguration()
	{
		return configuration;
	}
}
