/*
 * Stand-in for the app server's own password login (outside code); plain stand-in, since the app
 * server is not rebuilt. The login module behind the app server's "system.DEFAULT" login
 * configuration (see SystemLoginConfiguration): it checks the user name and password against the
 * server's basic user registry file (see RegistryHelper) and puts a WSCredential of the user in
 * the subject's public credentials.
 */
package com.ibm.wsspi.security.registry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import com.ibm.csm.wlp.tools.WLPServerDocument;
import com.ibm.websphere.crypto.PasswordUtil;
import com.ibm.websphere.security.auth.CredentialDestroyedException;
import com.ibm.websphere.security.cred.WSCredential;

/**
 * Logs a basic registry user in with name and password.
 */
public final class BasicRegistryLoginModule implements LoginModule {

	/** The realm of a registry file whose basicRegistry element names none. */
	private static final String DEFAULT_REALM = "BasicRealm";

	private Subject subject;
	private CallbackHandler handler;
	private String userName;
	private String realm;
	private BasicCredential credential;

	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
		this.subject = subject;
		this.handler = callbackHandler;
	}

	/**
	 * @throws FailedLoginException if the user is not in the registry or the password is not the
	 *            user's
	 * @throws LoginException if the callbacks cannot be answered or the registry cannot be read
	 */
	public boolean login() throws LoginException {
		if (handler == null) {
			throw new LoginException("No callback handler to ask for the user name and password");
		}
		NameCallback name = new NameCallback("Name: ");
		PasswordCallback password = new PasswordCallback("Password: ", false);
		try {
			handler.handle(new Callback[] { name, password });
		} catch (IOException | UnsupportedCallbackException e) {
			throw (LoginException) new LoginException("Cannot ask for the user name and password: " + e).initCause(e);
		}
		if (name.getName() == null || password.getPassword() == null) {
			throw new FailedLoginException("No user name and password given");
		}
		WLPServerDocument registry;
		try {
			registry = new WLPServerDocument(RegistryHelper.registryFile());
		} catch (Exception e) {
			throw (LoginException) new LoginException("Cannot read the user registry " + RegistryHelper.registryFile()).initCause(e);
		}
		String stored = registry.getRegistryUsers().get(name.getName());
		boolean matches = PasswordUtil.passwordMatches(new String(password.getPassword()), stored);
		password.clearPassword();
		if (!matches) {
			throw new FailedLoginException("Invalid user name or password for " + name.getName());
		}
		userName = name.getName();
		String registryRealm = registry.getAttributeByName(registry.getNodeByName("basicRegistry"), "realm");
		realm = registryRealm == null || registryRealm.isEmpty() ? DEFAULT_REALM : registryRealm;
		return true;
	}

	public boolean commit() throws LoginException {
		if (userName == null) {
			return false;
		}
		credential = new BasicCredential(userName, realm);
		subject.getPublicCredentials().add(credential);
		return true;
	}

	public boolean abort() throws LoginException {
		return logout();
	}

	public boolean logout() throws LoginException {
		if (credential != null) {
			subject.getPublicCredentials().remove(credential);
			credential.destroyed = true;
			credential = null;
		}
		userName = null;
		return true;
	}

	/**
	 * A basic registry user's credential: the user name is the security name and the unique one;
	 * the registry has no groups.
	 */
	private static final class BasicCredential implements WSCredential {

		private final String user;
		private final String realm;
		private volatile boolean destroyed;

		BasicCredential(String user, String realm) {
			this.user = user;
			this.realm = realm;
		}

		private String read(String value) throws CredentialDestroyedException {
			if (destroyed) {
				throw new CredentialDestroyedException("The credential of " + user + " was destroyed at logout");
			}
			return value;
		}

		public String getSecurityName() throws CredentialDestroyedException {
			return read(user);
		}

		public String getUniqueSecurityName() throws CredentialDestroyedException {
			return read(user);
		}

		public String getRealmName() throws CredentialDestroyedException {
			return read(realm);
		}

		public String getRealmSecurityName() throws CredentialDestroyedException {
			return read(realm + "/" + user);
		}

		public String getRealmUniqueSecurityName() throws CredentialDestroyedException {
			return read(realm + "/" + user);
		}

		public String getPrimaryGroupId() throws CredentialDestroyedException {
			return read(null);
		}

		/**
		 * This always gives an empty list, and getPrimaryGroupId always gives null. The app
		 * server's basic registry can define groups with members, and its credential would carry
		 * the user's group ids here.
		 */
		public List<String> getGroupIds() throws CredentialDestroyedException {
			read(user);
			return new ArrayList<String>();
		}
	}
}
