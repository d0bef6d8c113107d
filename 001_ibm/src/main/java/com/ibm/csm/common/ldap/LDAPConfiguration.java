/*
 * Collects LDAP server settings through setters, one field at a time. isComplete tells whether
 * enough has been given, and the ForRegistry getters give the values in the form the registry
 * takes, with Active Directory bind names turned into DNs. RawLDAPConfiguration builds on it for
 * configurations given as XML, and the class is Serializable.
 */
package com.ibm.csm.common.ldap;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * The LDAP server the users log on against: its kind (an LDAP directory or Microsoft Active
 * Directory), its hosts (the first one is the primary, the others fail over), the base DN the
 * users are searched under, the DN and password the server binds with, and whether SSL is used.
 * A configuration whose registry holds settings these fields cannot show is custom.
 */
public class LDAPConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private enum Type { NONE, LDAP, ACTIVE_DIRECTORY }

	/**
	 * Stays NONE until setLdap or setActiveDirectory is called, and isComplete is false while it
	 * does.
	 */
	private Type type = Type.NONE;
	private final ArrayList<InetSocketAddress> hosts = new ArrayList<InetSocketAddress>();
	private String baseDN;
	private String bindDN;
	private String password;
	private boolean ssl;
	private boolean custom;

	public void setLdap()
	{
		type = Type.LDAP;
	}

	public void setActiveDirectory()
	{
		type = Type.ACTIVE_DIRECTORY;
	}

	public boolean isActiveDirectory()
	{
		return type == Type.ACTIVE_DIRECTORY;
	}

	public void addHost(String host, int port)
	{
		// createUnresolved does no name lookup, so an unknown host is accepted here; a port
		// outside 0 to 65535 throws IllegalArgumentException.
		hosts.add(InetSocketAddress.createUnresolved(host, port));
	}

	/** @return the hosts, the primary first */
	public ArrayList<InetSocketAddress> getHosts()
	{
		// The list itself is returned, so adding to it or clearing it changes this configuration.
		return hosts;
	}

	public void setBaseDN(String baseDN)
	{
		this.baseDN = baseDN;
	}

	/** @return the DN the users are searched under */
	public String getBaseDNForRegistry()
	{
		return baseDN;
	}

	public void setBindDN(String bindDN)
	{
		this.bindDN = bindDN;
	}

	/**
	 * @return the bind DN; for Active Directory a plain user name is made a DN by
	 *         generateBindDNForRegistry
	 */
	public String getBindDNForRegistry()
	{
		// A name with no '=' is taken as a plain user name. Example: Active Directory, bindDN
		// "admin" and base DN "dc=lab" give "cn=admin,cn=Users,dc=lab". "cn=admin,dc=lab", or any
		// bind DN of the LDAP type, is returned unchanged.
		if (isActiveDirectory() && bindDN != null && bindDN.indexOf('=') < 0) {
			return generateBindDNForRegistry(bindDN);
		}
		return bindDN;
	}

	/**
	 * @return the DN of an Active Directory user: cn=name,cn=Users, then the base DN
	 */
	public String generateBindDNForRegistry(String name)
	{
		return "cn=" + name + ",cn=Users," + getBaseDNForRegistry();
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	/** @return the bind password, or an empty text when there is none */
	public String getPassword()
	{
		return (password == null) ? "" : password;
	}

	public void setSsl(boolean ssl)
	{
		this.ssl = ssl;
	}

	public boolean isSsl()
	{
		return ssl;
	}

	public void setCustom(boolean custom)
	{
		this.custom = custom;
	}

	public boolean isCustom()
	{
		return custom;
	}

	/**
	 * @return true if the kind, a host, the base DN, the bind DN and the password are all given
	 */
	public boolean isComplete()
	{
		// Blank counts as missing, so a password of spaces alone makes the configuration
		// incomplete.
		return type != Type.NONE && !hosts.isEmpty() && !isEmpty(baseDN) && !isEmpty(bindDN)
				&& !isEmpty(password);
	}

	private static boolean isEmpty(String value)
	{
		return value == null || value.trim().length() == 0;
	}

	/** The password is left out. */
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[type=" + type + ", hosts=" + hosts + ", baseDN=" + baseDN
				+ ", bindDN=" + bindDN + ", ssl=" + ssl + ", custom=" + custom + "]";
	}
}
