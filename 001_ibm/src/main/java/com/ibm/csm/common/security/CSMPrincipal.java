/*
 * Base principal. The name is required and fixed, the type comes from getType, which subclasses
 * override, and the case rule and LDAP state are mutable flags. equals and hashCode combine the
 * type and the name, so principals can be used as map keys and in list lookups such as
 * AccessControlListResult.getRole. clone is a shallow copy through Object.clone.
 */
package com.ibm.csm.common.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A user of the server. Groups and trusted clients are principals of their own types. Two
 * principals are the same when their types match and their names match, ignoring case when the
 * principal is not case sensitive.
 */
public class CSMPrincipal implements Principal, Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	/** Types as they are stored in the user table. */
	public static final int TYPE_USER = 0;
	public static final int TYPE_GROUP = 1;
	public static final int TYPE_TRUSTED_CLIENT = 2;

	/** LDAP states: found in the LDAP registry, a local (basic) principal, or not found anywhere. */
	public static final int LDAP = 1;
	public static final int NOT_LDAP = 0;
	public static final int LDAP_NOT_FOUND = -1;

	private final String name;
	/**
	 * Defaults to true; equals compares names exactly only when both principals are case
	 * sensitive.
	 */
	private boolean caseSensitive = true;
	/**
	 * Stays NOT_LDAP until setLDAP is called.
	 */
	private int ldap = NOT_LDAP;

	public CSMPrincipal(String name)
	{
		if (name == null) {
			// Rejecting null here keeps equals and hashCode from failing, because both call
			// methods on name.
			throw new IllegalArgumentException("The principal name cannot be null.");
		}
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public int getType()
	{
		return TYPE_USER;
	}

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive)
	{
		this.caseSensitive = caseSensitive;
	}

	/** @return LDAP (1), NOT_LDAP (0) or LDAP_NOT_FOUND (-1) */
	public int isLDAP()
	{
		return ldap;
	}

	public void setLDAP(int ldap)
	{
		// The value is stored without any check against the three constants.
		this.ldap = ldap;
	}

	@Override
	public CSMPrincipal clone()
	{
		try {
			// The class implements Cloneable, so Object.clone succeeds and the catch is not
			// reached; all fields, including the flags, are copied as they are.
			return (CSMPrincipal) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (!(obj instanceof CSMPrincipal)) return false;
		CSMPrincipal other = (CSMPrincipal) obj;
		// The type comes from getType, so a group and a user with the same name are never equal.
		if (other.getType() != getType()) return false;
		// If either side is not case sensitive, names are compared ignoring case: "Admin" and
		// "admin" are equal when at least one principal has caseSensitive set to false.
		return (caseSensitive && other.caseSensitive) ? name.equals(other.name) : name.equalsIgnoreCase(other.name);
	}

	@Override
	public int hashCode()
	{
		// Upper-casing the name gives "Admin" and "admin" the same hash, so principals that equals
		// may match ignoring case still hash alike, whatever their flags.
		return name.toUpperCase().hashCode() * 31 + getType();
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + name + "]";
	}
}
