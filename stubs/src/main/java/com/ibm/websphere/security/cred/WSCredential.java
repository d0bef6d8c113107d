/*
 * Stand-in for the app server's security (outside code): the credential its login puts in the
 * subject's public credentials.
 */
package com.ibm.websphere.security.cred;

import java.util.List;

import javax.security.auth.login.CredentialExpiredException;

import com.ibm.websphere.security.auth.CredentialDestroyedException;

/**
 * The identity and groups of a logged-in user.
 */
public interface WSCredential {

	/**
	 * The app server's WSCredential declares many more methods, such as getAccessId, getExpiration
	 * and getCredentialToken. This stub keeps only the name, realm and group getters.
	 */
	String getSecurityName() throws CredentialExpiredException, CredentialDestroyedException;

	String getUniqueSecurityName() throws CredentialExpiredException, CredentialDestroyedException;

	String getRealmName() throws CredentialExpiredException, CredentialDestroyedException;

	String getRealmSecurityName() throws CredentialExpiredException, CredentialDestroyedException;

	String getRealmUniqueSecurityName() throws CredentialExpiredException, CredentialDestroyedException;

	String getPrimaryGroupId() throws CredentialExpiredException, CredentialDestroyedException;

	List<String> getGroupIds() throws CredentialExpiredException, CredentialDestroyedException;
}
