package com.ibm.csm.server.security;

import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.common.security.CSMLDAPCredential;
import com.ibm.csm.common.security.UserListResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.util.CollectionUtils;
import com.ibm.websphere.crypto.PasswordUtil;
import com.ibm.websphere.security.auth.CredentialDestroyedException;
import com.ibm.websphere.security.cred.WSCredential;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * X: Com: com.ibm.csm.server WebSphere LoginModule implementation.<br/> This model is used to implement a simple login
 * model for CSM with credential transfer and support for LDAP
 * <p/> <br/> Implementation Notes: This login module extends the {@link LoginModule}.
 */

public class WebSphereLoginModule extends LoginModule {

	private static final String WEBSPHERE_LOGIN_CONTEXT_NAME = CSMConfiguration
			.get("com.ibm.csm.server.security.WebSphereLoginModule.LoginContextName", "system.DEFAULT"); //$NON-NLS-1$ //$NON-NLS-2$

	public static final String AUTH_SERVICE = "/CSMAuth/web/auth/authenticateuser"; //$NON-NLS-1$
	public static final String GET_GROUP_DISPLAY_NAME_SERVICE = "/CSMAuth/web/auth/getGroupDisplayName"; //$NON-NLS-1$

	/** Fill in the user id we are logging in with */
	private final NameCallback userNameCallback = new NameCallback("Name: "); //$NON-NLS-1$

	/** the callback we use to figure out passwords */
	private final PasswordCallback passwordCallback = new PasswordCallback("Password: ", false); //$NON-NLS-1$

	private final String LDAP_GROUP_DISPLAY_NAME = CSMConfiguration.get("ldap.group.rdn.type", "cn"); //$NON-NLS-1$ //$NON-NLS-2$

	/** Populated by LDAP call where applicable */
	private CSMLDAPCredential credential = null;

	/**
	 * @see com.ibm.csm.server.security.LoginModule#localInitialize()
	 */
	@Override
	protected final void localInitialize() {
		com.ibm.wsspi.security.registry.SystemLoginConfiguration.install();
	}

	/**
	 * @see com.ibm.csm.server.security.LoginModule#checkCredentials()
	 */
	@Override
	protected boolean checkCredentials() throws LoginException {
		String METHOD = "checkCredentials"; //$NON-NLS-1$

		Log.entry(this, METHOD);

		// I. EXECUTION

		// The configuration must be set to perform another LDAP call instead of going directly
		// to basic authentication via the app server.
		boolean ldapEnabled = CSMConfiguration.get("csm.server.ldap.enabled", false); //$NON-NLS-1$

		// Created before the remote call so that a failure in the call still leaves an object
		// whose result can be set and later passed into CSMLoginException. When LDAP is disabled
		// it stays in its default state.
		CSMLDAPCredential csmcredential = new CSMLDAPCredential();

		if (ldapEnabled) {

			try {

				Log.trace(this, METHOD, "Attempt LDAP authentication with CSMAuth server"); //$NON-NLS-1$

				// Fills both callbacks. The same handler is passed again to the WebSphere
				// LoginContext below if the remote path does not succeed.
				getCallbackHandler().handle(new Callback[] { userNameCallback, passwordCallback });
				// call csmauth to use ldap for authentication

				URL url = new URL("https", CSMConfiguration.get("communications.auth.host", "localhost"), //$NON-NLS-1$ //$NON-NLS-2$
						CSMConfiguration.get("communications.auth.port", 9562), AUTH_SERVICE); //$NON-NLS-1$
				LDAPRESTCall service = new LDAPRESTCall(url);
				service.setMethod(LDAPRESTCall.Method.GET);
				Log.debug(this, METHOD, "Using user and password credentials for user: " //$NON-NLS-1$
						+ userNameCallback.getName());
				service.setParameter("authuser", userNameCallback.getName()); //$NON-NLS-1$
				// The password is sent as a request parameter only after PasswordUtil encoding,
				// never in its raw form.
				String authpass = PasswordUtil.encode(new String(passwordCallback.getPassword()));
				service.setParameter("authpass", authpass); //$NON-NLS-1$

				// On success this replaces the pre-built object. If the call throws, the pre-built
				// object is kept and marked CSMAUTH_CALL_FAILED.
				csmcredential = service.call(CSMLDAPCredential.class);

			} catch (IOException ioe) {

				Log.exception(this, METHOD, ioe);
				csmcredential.setCredResult(CSMLDAPCredential.Results.CSMAUTH_CALL_FAILED);

			} catch (Exception ex1) {

				Log.exception(this, METHOD, ex1);
				csmcredential.setCredResult(CSMLDAPCredential.Results.CSMAUTH_CALL_FAILED);
			}

			Log.trace(this, METHOD, "csmcredentialresult: " + csmcredential.getCredResult()); //$NON-NLS-1$

			/*
			 * If CSM authentication succeeds then CSM authentication was a success.
			 * If CSM authentication fails, fallback to using the WebSphere CallbackHandler.
			 */
			if (csmcredential.isCredentialValid() && wasAuthenticationSuccessful(csmcredential)) {

				Log.trace(this, METHOD, csmcredential.toString());
				// This is the only early success path. An invalid or unauthenticated remote result
				// does not fail the login; it falls through to WebSphere basic authentication.
				credential = csmcredential;
				return true;
			}

		} else {

			Log.trace(this, METHOD, "Remote LDAP authentication is not enabled"); //$NON-NLS-1$
		}

		Log.trace(this, METHOD, "Trying local Basic Authentication"); //$NON-NLS-1$

		// II. EXECUTION (basic authentication)

		// need to call the WebSphere login module
		CallbackHandler handler = getCallbackHandler();

		Log.trace(this, METHOD, "login handler:" + handler.getClass() + " " + handler.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		Log.trace(this, METHOD, "login context name: " + WEBSPHERE_LOGIN_CONTEXT_NAME);

		// The login configuration name comes from configuration and defaults to system.DEFAULT.
		LoginContext lc = new LoginContext(WEBSPHERE_LOGIN_CONTEXT_NAME, handler);

		try {
			lc.login();
		} catch (LoginException le) {

			Log.exception(this, METHOD, le);

			// This never returns normally, so the code below runs only when lc.login() succeeded.
			// With LDAP enabled, the thrown exception carries the remote call's result, not the
			// WebSphere reason.
			handleLoginException(ldapEnabled, csmcredential, le);
		}

		// Use the first public WSCredential of the subject, if any.
		Subject subject = lc.getSubject();

		// Tranfer the credential
		Set<WSCredential> wsCredentials = subject.getPublicCredentials(WSCredential.class);

		// An empty set returns false and leaves credential unassigned. getUsername then catches
		// the resulting exception and returns null.
		if (!wsCredentials.isEmpty()) {

			// If several WSCredentials exist, which one is taken depends on the set's iteration
			// order.
			WSCredential wsCredential = wsCredentials.iterator().next();
			credential = buildCSMLDAPCredential(wsCredential);

			if (!credential.isCredentialValid()) {

				// This throws, so the return below is reached only with a valid credential. The
				// exception carries the built credential's result, such as CREDENTIAL_EXPIRED.
				handleLoginException(ldapEnabled, credential, new LoginException());
			}

			Log.trace(this, METHOD, credential.toString());

			return true;
		}

		return false;
	}

	/**
	 * @param ldapEnabled
	 * @param cred
	 * @param le
	 * @throws LoginException
	 * @throws CSMLoginException
	 */
	private void handleLoginException(boolean ldapEnabled, CSMLDAPCredential cred, LoginException le)
			throws LoginException {
		if (ldapEnabled) {
			// This method always throws. With LDAP enabled it wraps the cause together with the
			// credential result; otherwise it rethrows the original exception.
			throw new CSMLoginException(cred.getCredResult(), le);
		}
		throw le;
	}

	/**
	 * Test to see if LDAP authentication was successful.
	 */
	protected boolean wasAuthenticationSuccessful(CSMLDAPCredential credential) {
		// Both checks are needed: a reply that is not flagged unauthenticated but has no security
		// name still counts as a failure.
		if (credential.getUnauthenticated() || credential.getSecurityName() == null) {
			return false;
		}
		return true;
	}

	/**
	 * @see com.ibm.csm.server.security.LoginModule#getUsername()
	 */
	@Override
	protected String getUsername() {
		try {
			// Removes the realm prefix, for example realm/alice becomes alice. Any exception here
			// is logged and null is returned.
			String user = WebSphereUserRegistry.stripRealm(credential.getSecurityName());
			return user;
		} catch (Exception e) {
			Log.exception(this, "getUserName", e); //$NON-NLS-1$
		}
		return null;
	}

	/** @see com.ibm.csm.server.security.LoginModule#getGroupsForUser() */
	@Override
	protected final CSMGroupPrincipal[] getGroupsForUser() throws LoginException {

		final String METHOD = "getGroupsForUser"; //$NON-NLS-1$

		// Groups are populated by the credential transfer.
		try {

			List<String> groups = credential.getGroupIds();

			// A null list yields null, while an empty list yields an empty array below.
			if (groups == null) {
				// No groups!
				return null;
			}

			ArrayList<CSMGroupPrincipal> groupPrincipals = new ArrayList<CSMGroupPrincipal>(groups.size());
			String ldapGroupDisplayName;

			for (String group : groups) {
				Log.trace(this, METHOD, "group with realm: " + group); //$NON-NLS-1$
				String g = WebSphereUserRegistry.stripRealm(group);
				ldapGroupDisplayName = g;

				try {

					Log.trace(this, METHOD, "group without realm: " + g); //$NON-NLS-1$

					// If group is formatted as LDAP, process as LDAP group
					new LdapName(g);
					// The LdapName above is built only as a parse check. When parsing fails this
					// line is skipped and the realm-stripped string is used as the group name.
					ldapGroupDisplayName = getLDAPDisplayName(g);

				} catch (InvalidNameException e) {
					Log.trace(this, METHOD, "not a LDAP name so process it as a basic user registry group"); //$NON-NLS-1$
				}

				// For each group, add an instance of CSMGroupPrincipal
				Log.trace(this, METHOD,
						"adding group " + ldapGroupDisplayName + " to user " + credential.getSecurityName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				groupPrincipals.add(new CSMGroupPrincipal(ldapGroupDisplayName));
			}

			if (groupPrincipals.isEmpty()) {
				return new CSMGroupPrincipal[0];
			} else {
				return (CSMGroupPrincipal[]) CollectionUtils.toArray(groupPrincipals);
			}

		} catch (Exception ex) {

			Log.exception(this, METHOD, ex);
			// Only the message is kept; the original exception is not attached as the cause.
			throw new LoginException(ex.getMessage());
		}
	}

	/**
	 * @param ldapName
	 * @return
	 */
	private String getLDAPDisplayName(String ldapName) {
		String METHOD = "getLDAPDisplayName"; //$NON-NLS-1$
		// call CSMAuth to get group display name
		try {
			Log.trace(this, METHOD, "Call CSMAuth server to get display name for " + ldapName);
			URL url = new URL("https", CSMConfiguration.get("communications.auth.host", "localhost"), //$NON-NLS-1$ //$NON-NLS-2$
					CSMConfiguration.get("communications.auth.port", 9562), GET_GROUP_DISPLAY_NAME_SERVICE); //$NON-NLS-1$
			LDAPRESTCall service = new LDAPRESTCall(url);
			service.setMethod(LDAPRESTCall.Method.GET);
			service.setParameter("groupDN", ldapName); //$NON-NLS-1$

			UserListResult result = service.call(UserListResult.class);
			List<String> names = result.getNames();
			// When there are no names, or the call fails (see the final return), the DN itself
			// becomes the display name, so a CSMAuth outage does not fail the login.
			if (names == null || names.isEmpty()) {
				return ldapName;
			} else {
				// Only the first returned name is used.
				return result.getNames().get(0);
			}
		} catch (IOException ioe) {
			Log.exception(this, METHOD, ioe);
		} catch (Exception ex1) {
			Log.exception(this, METHOD, ex1);
		}

		return ldapName;
	}

	/** @see com.ibm.csm.server.security.LoginModule#getPrincipalTypeToCreate() */
	@Override
	protected int getPrincipalTypeToCreate() {
		return 0;
	}

	/**
	 * @param wsCredential
	 * @return
	 */
	private CSMLDAPCredential buildCSMLDAPCredential(WSCredential wsCredential) {

		String METHOD = "buildCSMLDAPCredential"; //$NON-NLS-1$

		CSMLDAPCredential csmLDAPCred = new CSMLDAPCredential();

		// A setter whose getter throws leaves the earlier fields populated. The result is then
		// EXPIRED or DESTROYED rather than CREDENTIAL_FOUND.
		if (wsCredential != null) {
			try {
				csmLDAPCred.setSecurityName(wsCredential.getSecurityName());
				csmLDAPCred.setUniqueSecurityName(wsCredential.getUniqueSecurityName());
				csmLDAPCred.setRealmName(wsCredential.getRealmName());
				csmLDAPCred.setRealmSecurityName(wsCredential.getRealmSecurityName());
				csmLDAPCred.setRealmUniqueSecurityName(wsCredential.getRealmUniqueSecurityName());
				csmLDAPCred.setPrimaryGroupId(wsCredential.getPrimaryGroupId());
				csmLDAPCred.setGroupIds(wsCredential.getGroupIds());
				csmLDAPCred.setCredResult(CSMLDAPCredential.Results.CREDENTIAL_FOUND);

			} catch (CredentialExpiredException cee) {
				Log.exception(this, METHOD, cee);
				csmLDAPCred.setCredResult(CSMLDAPCredential.Results.CREDENTIAL_EXPIRED);

			} catch (CredentialDestroyedException cde) {
				Log.exception(this, METHOD, cde);
				csmLDAPCred.setCredResult(CSMLDAPCredential.Results.CREDENTIAL_DESTROYED);

			}
		} else {

			// Credential is null
			csmLDAPCred.setCredResult(CSMLDAPCredential.Results.NO_CREDENTIAL);
		}

		return csmLDAPCred;
	}
}
