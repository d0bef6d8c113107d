/*
 * Mutable bean filled through setters with the identity of a login and the outcome of the
 * credential lookup, then read back through a few getters and toString. credResult starts at
 * NO_CREDENTIAL, so a credential stays invalid until setCredResult(CREDENTIAL_FOUND) is called.
 * isCredentialValid tests only that field, never the names or the unauthenticated flag. The group
 * ID list is never null, and it is a copy of whatever setGroupIds was given.
 */
package com.ibm.csm.common.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The identity an LDAP login produced, as the authentication service hands it back: the user's
 * security names, realm and groups, and how the lookup of the credential ended.
 */
public class CSMLDAPCredential implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** How the lookup of the credential ended. */
	public enum Results { CREDENTIAL_FOUND, NO_CREDENTIAL, CREDENTIAL_EXPIRED, CREDENTIAL_DESTROYED, CSMAUTH_CALL_FAILED, LOGIN_EXECEPTION }

	/**
	 * With this default, isCredentialValid returns false until a result is set.
	 */
	private Results credResult = Results.NO_CREDENTIAL;
	/**
	 * Kept apart from credResult; neither isCredentialValid nor toString reads it.
	 */
	private boolean unauthenticated = false;
	private String securityName;
	private String uniqueSecurityName;
	private String realmName;
	private String realmSecurityName;
	private String realmUniqueSecurityName;
	private String primaryGroupId;
	private List<String> groupIds = new ArrayList<String>();

	public Results getCredResult() { return credResult; }
	public void setCredResult(Results credResult) { this.credResult = credResult; }

	/** @return true when the lookup found a credential */
	public boolean isCredentialValid()
	{
		// Every other result, including CREDENTIAL_EXPIRED and CREDENTIAL_DESTROYED, counts as
		// invalid.
		return credResult == Results.CREDENTIAL_FOUND;
	}

	public boolean getUnauthenticated() { return unauthenticated; }
	public void setUnauthenticated(boolean unauthenticated) { this.unauthenticated = unauthenticated; }

	public String getSecurityName() { return securityName; }
	public void setSecurityName(String securityName) { this.securityName = securityName; }

	public void setUniqueSecurityName(String uniqueSecurityName) { this.uniqueSecurityName = uniqueSecurityName; }
	public void setRealmName(String realmName) { this.realmName = realmName; }
	public void setRealmSecurityName(String realmSecurityName) { this.realmSecurityName = realmSecurityName; }
	public void setRealmUniqueSecurityName(String realmUniqueSecurityName) { this.realmUniqueSecurityName = realmUniqueSecurityName; }
	public void setPrimaryGroupId(String primaryGroupId) { this.primaryGroupId = primaryGroupId; }

	/**
	 * A raw List is accepted and copied without a type check, so an element that is not a String
	 * fails only when it is read as one. A null argument gives an empty list.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setGroupIds(List groupIds) { this.groupIds = (groupIds == null) ? new ArrayList<String>() : new ArrayList<String>(groupIds); }
	public List<String> getGroupIds() { return groupIds; }

	@Override
	public String toString()
	{
		// The realm parts are joined by slashes, so realm R, realm security name S and unique name
		// U show as "R/S/U".
		return "CSMLDAPCredential[result=" + credResult + ", securityName=" + securityName + ", uniqueSecurityName="
				+ uniqueSecurityName + ", realm=" + realmName + "/" + realmSecurityName + "/" + realmUniqueSecurityName
				+ ", primaryGroup=" + primaryGroupId + ", groups=" + groupIds + "]";
	}
}
