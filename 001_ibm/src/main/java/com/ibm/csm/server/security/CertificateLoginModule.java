package com.ibm.csm.server.security;

import com.ibm.csm.auth.CertificateVerifier;
import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;

import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginException;

/**
 * This class is a Certificate File based LoginModule.
 */
public class CertificateLoginModule extends LoginModule {
	/**
	 * The verifier is static, so localInitialize on any instance replaces it for every instance.
	 */
	private static CertificateVerifier certVerifier = null;
	private static final String KEYSTORE = "keystore";
	private static final String KEYSTORE_PASSWORD = "password";
	private CertificateCallback certificateCallback = new CertificateCallback();
	private String certificateAlias = null;

	/**
	 * Uses the subject's credentials to authenticate the subject.
	 */
	protected boolean checkCredentials() throws LoginException {
		final String METHOD = "checkCredentials";
		// retrieve certificate then verify it with the Verifier instance
		try {
			getCallbackHandler().handle(new Callback[] {certificateCallback});
		}
		catch (Exception ex) {
			Log.exception(this, METHOD, ex);
			// The cause is only logged; it is not attached to this LoginException.
			throw new LoginException("Unable to get certificate from callback.");
		}

		Certificate certificate = certificateCallback.getCertificate();
		// If there is no certificate exit early.
		if (certificate == null) {
			// A missing certificate gives false rather than an error. Only a certificate that
			// fails validation raises LoginException.
			return false;
		}
		else
		{
			try {
				// The alias from validate becomes the username. It is only set when validation
				// succeeds.
				certificateAlias = certVerifier.validate(certificate);
				return true;
			}
			catch (GeneralSecurityException gse) {
				throw new LoginException("Invalid certificate provided");
			}
		}
	}

	/**
	 * Returns the alias returned by the certificate verifier.
	 * 
	 * @return Certificate Alias or null.
	 */
	protected String getUsername() {
		return certificateAlias;
	}

	/**
	 * There is no need to create any Group Principals with this authentication method. Returning
	 * null is okay.
	 */
	@Override
	protected CSMGroupPrincipal[] getGroupsForUser() throws LoginException {
		return null;
	}

	/**
	 * Principal type created for certificate callers.
	 */
	@Override
	protected int getPrincipalTypeToCreate() {
		return 2;
	}

	@Override
	protected final void localInitialize() {
		// These server configuration values are defaults. The keystore and password options from
		// the JAAS entry override them when present.
		String keyStoreFile = CSMConfiguration.get("communications.authStore", "etc/csmTrust.jks");
		String keyStorePassword =
		  CSMConfiguration.get("communications.authStorePwd", "password");

		String jaasSpecifiedKeyStoreFile = (String) options.get(KEYSTORE);
		if (jaasSpecifiedKeyStoreFile != null) {
			keyStoreFile = jaasSpecifiedKeyStoreFile;
		}

		String jaasSpecifiedKeyStorePass = (String) options.get(KEYSTORE_PASSWORD);
		if (jaasSpecifiedKeyStorePass != null) {
			keyStorePassword = jaasSpecifiedKeyStorePass;
		}

		certVerifier = new CertificateVerifier(keyStoreFile, keyStorePassword);
	}

}
