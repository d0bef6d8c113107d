package com.ibm.csm.server.security;

import com.ibm.csm.common.security.UserListResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.util.SystemUtils;
import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.Result;
import com.ibm.websphere.security.UserRegistry;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.wsspi.security.registry.RegistryHelper;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * X: Com: com.ibm.csm.server - Implementation of {@link IUserRegistry} by using WebSphere
 * specific classes.
 */
public class WebSphereUserRegistry implements IUserRegistry {

	// I. DATA MEMBERS

	/** reference to the actual user registry in WebSphere */
	private UserRegistry userRegistryImpl = null;

	// II. BUSINESS METHODS

	/** Constructor. */
	public WebSphereUserRegistry() {
		try {
			// A lookup failure is turned into an unchecked exception, so no instance ever exists
			// with a null registry.
			userRegistryImpl = RegistryHelper.getUserRegistry(null);
		} catch (WSSecurityException e) {
			throw new UnsupportedOperationException("Unable to locate WebSphere UserRegistry", e); //$NON-NLS-1$
		}
	}

	/** @see com.ibm.csm.server.security.IUserRegistry#getGroupNames(java.lang.String, int) */
	@Override
	public UserListResult getGroupNames(String filter, int maxResults) {

		final String METHOD = "getGroupNames"; //$NON-NLS-1$

		try {

			// On z/OS the wildcard is rewritten first, for example adm* becomes adm.*.
			filter = zosFilterSubstitute(filter);

			Log.trace(this, METHOD, "Attempting to query with filter: " + filter + ", and max = " + maxResults); //$NON-NLS-1$ //$NON-NLS-2$

			Result groupResult = userRegistryImpl.getGroups(filter, maxResults);
			List<String> groupList = groupResult.getList();
			List<String> actualGroupList = new ArrayList<String>();
			for (String groupName : groupList) {
				String trueGid = getGroupNameFromString(groupName, userRegistryImpl);
				Log.trace(this, METHOD, "Found group " + groupName + "::" + trueGid); //$NON-NLS-1$ //$NON-NLS-2$
				actualGroupList.add(trueGid);
			}

			// The filter is passed as the message insert, whereas getUserNames passes no inserts.
			return new UserListResult("IWNR4001I", new String[] { filter }, actualGroupList); //$NON-NLS-1$

		} catch (CustomRegistryException cre) {
			Log.exception(this, METHOD, cre);
			return new UserListResult("IWNR4003E", new String[0]); //$NON-NLS-1$
		} catch (RemoteException re) {
			Log.exception(this, METHOD, re);
			return new UserListResult("IWNR4003E", new String[0]); //$NON-NLS-1$
		}
	}

	/**
	 * @param groupString
	 * @param reg
	 * @return
	 */
	private String getGroupNameFromString(String groupString, UserRegistry reg) {
		final String METHOD = "getGroupNameFromString"; //$NON-NLS-1$

		// The string counts as LDAP only when '=' appears after the first character. For example,
		// cn=admins,ou=groups is LDAP, but =admins is not.
		boolean isLdap = groupString.indexOf('=') > 0;
		String trueGid = groupString;
		String displayName = ""; //$NON-NLS-1$

		try {
			displayName = reg.getGroupDisplayName(groupString);
			Log.debug(this, METHOD, "Display name for " + groupString + " = " + displayName); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception enfe) {
			Log.exception(this, METHOD, enfe);
		}

		if (isLdap) {

			// The name is parsed from the DN only when the display name is still empty, including
			// when the lookup threw. A null display name is not empty and is returned as is.
			if ("".equals(displayName)) { //$NON-NLS-1$

				String ldapGroupIdField = CSMConfiguration.get("ldap.groupidfield", "cn"); //$NON-NLS-1$ //$NON-NLS-2$

				Log.debug(this, METHOD, "Looks like a ldap config - looking for field " + ldapGroupIdField); //$NON-NLS-1$

				Properties properties = getPropertiesFromLdapString(trueGid);
				// With the default field cn, cn=admins,ou=groups yields admins. If the field is
				// absent, the whole string is kept.
				trueGid = properties.getProperty(ldapGroupIdField, groupString);

			} else {

				trueGid = displayName;
			}

		} else {

			// strip the domain prefix if present.
			Log.debug(this, METHOD, "Looks like a local os config."); //$NON-NLS-1$

			int backslashIndex = groupString.lastIndexOf('\\');
			// Only a backslash after the first character counts, for example DOMAIN\admins becomes
			// admins.
			if (backslashIndex > 0) {
				trueGid = groupString.substring(backslashIndex + 1);
			}
		}

		Log.trace(this, METHOD, "Found group " + groupString + "::" + trueGid); //$NON-NLS-1$ //$NON-NLS-2$
		return trueGid;
	}

	/**
	 * Takes a fully qualified LDAP string and tries to divide it into properties.
	 * 
	 * @param ldapString The LDAP string to divide into properties.
	 * @return {@link Properties} containing the pieces of the LDAP string.
	 */
	private Properties getPropertiesFromLdapString(String ldapString) {
		Properties properties = new Properties();

		// Each comma-separated token becomes one entry, for example cn=a,ou=b becomes {cn=a,
		// ou=b}. A repeated key keeps the last value, so cn=a,cn=b gives cn=b.
		StringTokenizer st = new StringTokenizer(ldapString, ","); //$NON-NLS-1$

		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			// Each token is in the form:
			// xxx=yyyy
			// where xxx is the field name and yyy is the field value
			String[] keyValuePair = token.split("="); //$NON-NLS-1$
			if (keyValuePair.length >= 2) {
				// Only tokens with both a field name and a value are kept.
				properties.setProperty(keyValuePair[0], keyValuePair[1]);
			}
		}

		return properties;
	}

	/** @see com.ibm.csm.server.security.IUserRegistry#getUserNames(java.lang.String, int) */
	@Override
	public UserListResult getUserNames(String filter, int maxResults) {

		final String METHOD = "getUserNames"; //$NON-NLS-1$

		try {

			filter = zosFilterSubstitute(filter);

			Log.trace(this, METHOD, "Now attempting to query with filter: " + filter + ", and max = " + maxResults); //$NON-NLS-1$ //$NON-NLS-2$
			Result userResult = userRegistryImpl.getUsers(filter, maxResults);
			List<String> userList = userResult.getList();
			List<String> actualUserList = new ArrayList<String>();
			for (String username : userList) {
				String trueUid = getUserNameFromString(username, userRegistryImpl);
				Log.trace(this, METHOD, "Found user " + username + "::" + trueUid); //$NON-NLS-1$ //$NON-NLS-2$
				actualUserList.add(trueUid);
			}

			return new UserListResult("IWNR4004I", new String[0], actualUserList); //$NON-NLS-1$

		} catch (CustomRegistryException cre) {
			Log.exception(this, METHOD, cre);
			return new UserListResult("IWNR4003E", new String[0]); //$NON-NLS-1$
		} catch (RemoteException re) {
			Log.exception(this, METHOD, re);
			return new UserListResult("IWNR4003E", new String[0]); //$NON-NLS-1$
		}
	}

	/**
	 * @param userString
	 * @param reg
	 * @return
	 */
	private String getUserNameFromString(String userString, UserRegistry reg) {
		final String METHOD = "getUserNameFromString"; //$NON-NLS-1$

		boolean isLdap = userString.indexOf('=') > 0;
		String trueUID = userString;
		String displayName = ""; //$NON-NLS-1$

		try {
			displayName = reg.getUserDisplayName(userString);
			RMLog.log.debug("WebSphereUserRegistry", "getUserNameFromString", "Display name for " + userString + " = " + displayName);//$NON-NLS-2$//$NON-NLS-4$ //$NON-NLS-6$
		} catch (Exception enfe) {
			RMLog.log.exception("WebSphereUserRegistry", "getUserName", enfe); //$NON-NLS-1$//$NON-NLS-2$
		}

		if (isLdap) {
			if ("".equals(displayName)) { //$NON-NLS-1$

				// Same rule as for groups, but the default field is uid. For example,
				// uid=alice,ou=people yields alice.
				String ldapUserIdField = CSMConfiguration.get("ldap.useridfield", "uid"); //$NON-NLS-1$ //$NON-NLS-2$

				Log.debug(this, METHOD,
						"Looks like a ldap config and did not find a display name, using old method - looking for field " //$NON-NLS-1$
						+ ldapUserIdField);

				Properties properties = getPropertiesFromLdapString(trueUID);
				trueUID = properties.getProperty(ldapUserIdField, userString);

			} else {

				trueUID = displayName;
			}
		} else {
			Log.debug(this, METHOD, "Looks like a local os config."); //$NON-NLS-1$
			// strip the domain prefix if present.
			int backslashIndex = userString.lastIndexOf('\\');
			if (backslashIndex > 0) {
				trueUID = userString.substring(backslashIndex + 1);
			}
		}

		return trueUID;
	}

	/**
	 * Returns the group names of the given user, or null if the registry lookup fails.
	 */
	public List<String> getGroupsForUser(String username) {

		final String METHOD = "getGroupsForUser"; //$NON-NLS-1$

		ArrayList<String> groupNames = new ArrayList<String>();

		try {

			List<String> groupList = userRegistryImpl.getGroupsForUser(username);

			for (String group : groupList) {

				String trueGid = getGroupNameFromString(group, userRegistryImpl);

				groupNames.add(trueGid);
			}

			return groupNames;

		} catch (Exception ex) {

			Log.exception(this, METHOD, ex);
			// Callers can tell a failed lookup (null) from a user with no groups (an empty list).
			return null;
		}
	}

	/**
	 * Strips the realm prefix, i.e. everything up to and including the first forward or back slash.
	 */
	public static String stripRealm(String s) {
		// Only the first prefix is removed, so a/b/c becomes b/c. Text without a slash, or with
		// the slash as its first character, is returned unchanged because the prefix needs at
		// least one character.
		String pattern = "[^/\\\\]+[/\\\\]"; //$NON-NLS-1$
		return (s != null ? s.replaceFirst(pattern, "") : null); //$NON-NLS-1$
	}

	/**
	 * @param filter
	 */
	private static String zosFilterSubstitute(String filter) {
		// on z/OS, substitute * with .* for pattern matching
		if (SystemUtils.isZOS()) {
			filter = filter.replaceAll("\\*", ".*"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return filter;
	}
}
