/*
 * Manages the server's users and their access: basic registry users with passwords, user and group
 * lookups in the basic registry or in LDAP, the access control list of principals with their roles
 * and permissions, and the LDAP configuration. Access is changed per CSMPrincipal, and a listener
 * added with addAccessControlListListener can follow the access control list. Every call can throw
 * CSMException.
 */
package com.ibm.csm.common.iface;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.communication.AccessControlListListener;
import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.ldap.LDAPConfiguration;
import com.ibm.csm.common.ldap.LDAPConfigurationResult;
import com.ibm.csm.common.permission.RMPermission;
import com.ibm.csm.common.results.AuthenticationResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.security.AccessControlListResult;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.UserListResult;

/**
 * The user manager: users, groups, roles, permissions and the LDAP configuration.
 */
public interface UserMgrInterface
{
	RMCmdResult addUser(String username, String password, CSMUserRole role) throws CSMException;

	RMCmdResult deleteUser(String username) throws CSMException;

	CmdResult changePassword(String username, String newPassword) throws CSMException;

	/**
	 * Takes the old password as well as the new one, unlike the two-argument form above.
	 */
	CmdResult changePassword(String username, String oldPassword, String newPassword) throws CSMException;

	Boolean isBasicRegistryUser(String username) throws CSMException;

	AuthenticationResult authenticate(AuthenticationParcel authParcel) throws CSMException;

	/**
	 * The lookups take a filter text and a maximum count; the Basic and LDAP variants further down
	 * split the same lookups by registry.
	 */
	UserListResult getGroupNames(String filter, int max) throws CSMException;

	UserListResult getUserIDs(String filter, int max) throws CSMException;

	AccessControlListResult getAccessControlList() throws CSMException;

	CmdResult grantPermission(CSMPrincipal id, RMPermission permission) throws CSMException;

	/**
	 * Grants several permissions in one call, where the form above grants one.
	 */
	CmdResult grantPermission(CSMPrincipal id, RMPermission[] permissions) throws CSMException;

	CmdResult grantRole(CSMPrincipal id, CSMUserRole role) throws CSMException;

	CmdResult revokePermission(CSMPrincipal id, RMPermission permission) throws CSMException;

	CmdResult revokeRole(CSMPrincipal id, CSMUserRole role) throws CSMException;

	CmdResult setRole(CSMPrincipal id, CSMUserRole role) throws CSMException;

	CmdResult revokeAccess(CSMPrincipal id) throws CSMException;

	AccessControlListResult getCurrentUsersPermissions() throws CSMException;

	void addAccessControlListListener(AccessControlListListener listener) throws CSMException;

	LDAPConfigurationResult getLDAPConfiguration() throws CSMException;

	CmdResult testLDAPConfiguration(LDAPConfiguration config, byte[] cert) throws CSMException;

	/**
	 * The LDAP configuration can be given as an LDAPConfiguration or as registry XML. The XML
	 * forms take the SSL choice as a separate flag, and every form also takes certificate bytes.
	 */
	CmdResult testLDAPConfiguration(String xml, byte[] cert, boolean isSSL) throws CSMException;

	CmdResult setLDAPConfiguration(LDAPConfiguration config, byte[] cert, boolean overwrite) throws CSMException;

	CmdResult setLDAPConfiguration(String xml, byte[] cert, boolean overwrite, boolean isSSL) throws CSMException;

	CmdResult removeLDAPConfiguration() throws CSMException;

	UserListResult getBasicGroupNames(String filter, int max) throws CSMException;

	UserListResult getLDAPGroupNames(String filter, int max) throws CSMException;

	UserListResult getBasicUserNames(String filter, int max) throws CSMException;

	UserListResult getLDAPUserNames(String filter, int max) throws CSMException;
}

