package com.ibm.csm.server.util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.UUID;

/**
 * Helper class for reading java keystore (.jks), adding public certificates and
 * storing/writing the keystore back to the filesystem
 */
public class KeyStoreUtility {
    
	private static final String DEFAULT_KEYSTORE_ALIAS = "CSM alias";
	private static final String DEFAULT_CERTIFICATE_TYPE = "X.509";
	private static final String DEFAULT_KEYSTORE_TYPE = "jks";
    
	/**
	 * Helper method for reading a keystore of the default type from a file.
	 * @param file local filesystem file to the java keystore to read
	 * @param password keystore password. May be null if the keystore 
	 * is cert-wrapped.
	 * @return the java keystore
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public static KeyStore getKeyStoreFromFile(String file, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		return getKeyStoreFromFile(file, password, DEFAULT_KEYSTORE_TYPE);
	}
	
    /**
     * Helper method for reading a keystore from a file.
     * @param file local filesystem file to the java keystore to read
     * @param password keystore password. May be null if the keystore 
     * is cert-wrapped.
     * @param type keystore type to load
     * @return the java keystore
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
	public static KeyStore getKeyStoreFromFile(String file, String password, String type) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		
		// A null password reaches KeyStore.load as a null array, which loads the store without
		// checking its integrity.
		char[] passarray = null;
		if ( password != null )    		
			passarray = password.toCharArray();
		
		FileInputStream ksfis = new FileInputStream(file);
		KeyStore ks = KeyStore.getInstance(type);
		ks.load(ksfis, passarray);
		ksfis.close();
		return ks;
	}
	
	/**
	 * Adds a public X.509 certificate to the java keystore.
	 * @param ks java keystore
	 * @param cert encoded certificate to store in the java keystore.
	 * @param alias alias name (identifier) for this cert in the java keystore, used for retrieval.
	 * @throws CertificateException
	 * @throws KeyStoreException
	 */
	public static void addPublicCertificateToTrustStore(KeyStore ks, byte[] cert, String alias) throws CertificateException, KeyStoreException {
    	InputStream certStream = new ByteArrayInputStream(cert);
		// The bytes must hold an X.509 certificate in DER or PEM form. Only the first certificate
		// in the stream is read.
		Certificate certificate = CertificateFactory.getInstance(DEFAULT_CERTIFICATE_TYPE).generateCertificate(certStream);
		// An existing trusted-certificate entry under the same alias is replaced. A
		// KeyStoreException is thrown if the alias names a key entry.
		ks.setCertificateEntry(alias, certificate);
	}
	
	/**
	 * Adds a public X.509 certificate to the java keystore.
	 * The alias that identifies the public certificate is a default predefined value,
	 * extended with a random suffix if that alias is already taken.
	 * @param ks java keystore
	 * @param cert encoded certificate to store in the java keystore.
	 * @throws CertificateException
	 * @throws KeyStoreException
	 */
	public static void addPublicCertificateToTrustStore(KeyStore ks, byte cert[]) throws CertificateException, KeyStoreException {
		String pre = DEFAULT_KEYSTORE_ALIAS;
		String alias = pre;
		int i = 0;
		// The default alias is tried first, then up to three random suffixes. After three tries
		// the last alias is used even if it is present, and setCertificateEntry then replaces that
		// entry.
		while ( ks.containsAlias(alias) && i < 3 ) {
			// Example alias: "CSM alias " followed by a random UUID string.
			alias = pre + " " + UUID.randomUUID().toString();
			i++;
		}
		addPublicCertificateToTrustStore(ks, cert, alias);
	}
    
	/**
	 * Helper method for storing a keystore to a local file.
	 * @param ks keystore to store to file
	 * @param filename (path+)file to store to. File is overwritten, if
	 * it already exists.
	 * @param password password to store the keystore with.
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	public static void saveKeyStoreToFile(KeyStore ks, String filename, String password) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		
		// A null password is stored as an empty one here, while getKeyStoreFromFile passes null to
		// load.
		char[] passarray = new char[0];
		if ( password != null )    		
			passarray = password.toCharArray();
		
		// An existing file at this path is truncated before the keystore is written.
		FileOutputStream fout = new FileOutputStream(filename);
		ks.store(fout, passarray);
		fout.close();
	}
	
}
