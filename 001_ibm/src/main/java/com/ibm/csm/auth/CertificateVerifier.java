package com.ibm.csm.auth;

import com.ibm.csm.server.log.RMLog;

import java.io.FileInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.util.Arrays;

/**
 * Holds one keystore, loaded once at construction. validate checks certificates against its
 * entries, and isValidAlias looks up aliases in it.
 */
public final class CertificateVerifier {

	private final static String DEFAULT_KEY_STORE_FILE = "";
	private final static String DEFAULT_KEY_STORE_PASSWORD = "";
	private final static String DEFAULT_KEY_STORE_TYPE = "JKS";
	
	// KeyStore file name
	private String keyStoreFile = DEFAULT_KEY_STORE_FILE;

	// Password to keyStorefile
	private String keyStorePasswd = DEFAULT_KEY_STORE_PASSWORD;

	// Keystore type. Default is JKS
	private String keyStoreType = DEFAULT_KEY_STORE_TYPE;

	// The certificate and trusted certificates are held in the KeyStore
	private KeyStore keyStore = null;

	public CertificateVerifier() {
		init(DEFAULT_KEY_STORE_FILE, DEFAULT_KEY_STORE_PASSWORD);
	}

	public CertificateVerifier(String keyStoreFile, String password) {
		init(keyStoreFile, password);
	}

	/**
	 * Errors are logged and not rethrown, so construction always succeeds even when the store is
	 * not loaded; validate and isValidAlias surface the problem later. keyStoreType is read here
	 * after field initializers have run, so it is always JKS.
	 */
	private void init(String keyStoreFile, String password) {
		RMLog.log.entry(this, "init(String,String)");
		try {
			StringBuffer traceText = new StringBuffer("keyStoreFile=");
			traceText.append(keyStoreFile).append(
					", keyStoreType=").append(keyStoreType);
			RMLog.log.trace(this, "init(String,String)", traceText.toString());
			keyStore = KeyStore.getInstance(keyStoreType);
			FileInputStream keyStoreIn = new FileInputStream(keyStoreFile);
			// A null password loads the store without checking its integrity.
			char[] passwd = password == null ? null : password.toCharArray();
			keyStore.load(keyStoreIn, passwd);
		} catch (Exception e) {
			RMLog.log.exception(this,"init(String,String)",e);
		} finally {
			RMLog.log.exit(this, "init(String, String)");
		}
	}

    /**
     * Perform the certificate validation algorithm.
     * @param cert - The certificate to validate.
     * @return  String representing the alias of the certificate.
     * @throws GeneralSecurityException on validation errors.
     */
	public String validate(Certificate cert) throws GeneralSecurityException {
		RMLog.log.entry(this, "validate(Certificate)");
		String alias = null;
		try {

			// Look up the certificate in the keyStore; it must be there to be trusted.
			alias = keyStore.getCertificateAlias(cert);
            RMLog.log.trace(this, "validate(Certificate)", "certificate alias is: " + alias);
			if(alias == null){
			    RMLog.log.trace(this, "validate(Certificate)", "alias '"+alias+"' not found in keystore.");
			    throw new GeneralSecurityException("Certificate is not a trusted certificate.");
			}
			
			// Build the certificate path from the keyStore entry for the alias.
			Certificate[] certificates = keyStore.getCertificateChain(alias);
			// A trusted-certificate entry has no chain, so getCertificateChain returns null; the
			// single stored certificate is then used as a one-element path.
			if (certificates == null && keyStore.isCertificateEntry(alias)) {
				certificates = new Certificate[] { keyStore.getCertificate(alias) };
			}
			if(certificates == null){
	              RMLog.log.trace(this, "validate(Certificate)", "no certificates found in keystore.");
	              throw new GeneralSecurityException("Certificate is not a trusted certificate.");
			}

			CertificateFactory certFact = CertificateFactory.getInstance(cert.getType());
			// The path is built from the stored chain, not from cert. The argument only selects
			// the alias and the factory type.
			CertPath certpath = certFact.generateCertPath(Arrays.asList(certificates));
			// Every trusted-certificate entry in the store becomes a trust anchor. A store with
			// none makes this throw, which is handled by the GeneralSecurityException catch.
			PKIXParameters pkixparms = new PKIXParameters(keyStore);
			// No CRL or OCSP lookups are made.
			pkixparms.setRevocationEnabled(false);
            CertPathValidator validator = CertPathValidator.getInstance(CertPathValidator.getDefaultType());
            validator.validate(certpath, pkixparms);
		}
		catch (KeyStoreException e) {
		    RMLog.log.exception(this,"validate(Certificate)",e);
			throw new CertPathValidatorException("Unable to validate due to keystore problem", e);			
		}catch(CertificateException e){
            RMLog.log.exception(this,"validate(Certificate)",e);
		    throw e;
        }catch(CertPathValidatorException e){
            RMLog.log.exception(this,"validate(Certificate)",e);
            throw e;
        }catch(GeneralSecurityException e){
            RMLog.log.exception(this,"validate(Certificate)",e);
            throw e;
        } finally {
			RMLog.log.exit(this, "validate(Certificate)");
		}
		// This is reached only when the path validated; alias is then non-null.
		return alias;
	}

    /**
     * Checks to see if the alias has a corresponding certificate.
     * @param alias - the certificate alias to pass to the key store
     * @return true if the alias has a corresponding certificate, false otherwise
     */
	public final boolean isValidAlias(String alias) {
        // Any failure, including an unloaded store, is reported as false.
        try {
            return keyStore.containsAlias(alias);
        } catch (Exception e) {
            RMLog.log.exception(this, "isValidAlias", e);
            return false;
        }
    }
	
}
