package com.ibm.csm.server.hw.svc;

import com.ibm.csm.server.CSMConfiguration;

import java.io.File;

/**
 * Configuration settings which provide access to information that is specific to the SVC hardware device.
 *
 */
public class SVCConfiguration {

	/**
	 * The property name for configuring the location of the local system generated SSH private key
	 * which should be used to login to the SVC server. 
	 */
	private static final String SSH_PRIVATE_KEY_FILE_PROPERTY = "svc.ssh.privateKey.file";

	/**
	 * The default path to the SVC SSH key
	 * @see #SSH_PRIVATE_KEY_FILE_PROPERTY
	 */
	private static final String DEFAULT_SSH_PRIVATE_KEY_FILE = "etc" + File.separator + "csm.pem";
	
	/**
	 * The property name for configuring the password which will be used for authenticating to the
	 * private key file. 
	 */
	private static final String SSH_PRIVATE_KEY_PASSWORD_PROPERTY = "svc.ssh.privateKey.password";

	/**
	 * The default password for authenticating to the SVC SSH key
	 * @see #SSH_PRIVATE_KEY_PASSWORD_PROPERTY
	 */
	private static final String DEFAULT_SSH_PRIVATE_KEY_PASSWORD = "<PRIVATE_KEY_PASSWORD>";
	
	/**
	 * The property name for configuring the location of the SVC public key
	 * that will be registered on an SVC node and used to authorize our
	 * locally generated private key for use in SSH.
	 */
	private static final String SSH_PUBLIC_KEY_FILE_PROPERTY = "svc.ssh.publicKey.file";

	/**
	 * The default path to the registered local public SSH key
	 * @see #SSH_PUBLIC_KEY_FILE_PROPERTY
	 */
	private static final String DEFAULT_SSH_PUBLIC_KEY_FILE = "etc" + File.separator + "public.key";
	
	/**
	 * The property name for configuring the ID under which the public SSH key is registered
	 * on the SVC cluster.
	 */
	private static final String REGISTERED_SSH_KEY_ID = "svc.ssh.key.RegisteredID";

	/**
	 * The default ID of the registered public SSH key
	 * @see #REGISTERED_SSH_KEY_ID
	 */
	private static final String DEFAULT_REGISTERED_SSH_KEY_ID = "tpcr";
	
	/**
	 * The property name for the path of the SVC No_Copy touch file
	 */
	private static final String SVC_NO_COPY_TOUCH_FILE_KEY = "noCopy.svc.touchFile";
	
	/**
	 * The default location for the SVC No_Copy touch file
	 */
	private static final String DEFAULT_SVC_NO_COPY_TOUCH_FILE_LOCATION = "etc/noCopy";

	/**
	 * Returns the path of the private key file to use when connecting
	 * to the SVC cluster, as read from the configuration. If it is not
	 * configured, the default will be returned.
	 * @return a file path to the private key file
	 */
	public static String getPrivateKeyFile() {
		return CSMConfiguration.get(SSH_PRIVATE_KEY_FILE_PROPERTY, DEFAULT_SSH_PRIVATE_KEY_FILE);
	}

	/**
	 * Returns the password as a character array of the private key file to use when connecting
	 * to the SVC cluster, as read from the configuration. If it is not
	 * configured, the default will be returned.
	 * @return A character array, or null if no password is available
	 */
	public static char[] getPrivateKeyPassword() {
		String password = CSMConfiguration.get(SSH_PRIVATE_KEY_PASSWORD_PROPERTY, DEFAULT_SSH_PRIVATE_KEY_PASSWORD);
		// Null is passed through rather than converted, so callers must accept a null password.
		if (password == null) {
			return null;
		}
		// toCharArray returns a new array on each call, so a caller may clear it after use without
		// affecting later calls.
		return password.toCharArray();
	}

	/**
	 * Returns the key ID of the public key the user uses to log into the SVC.
	 *
	 * @return the key ID as a string
	 */
	public static String getKeyID() {
		return CSMConfiguration.get(REGISTERED_SSH_KEY_ID, DEFAULT_REGISTERED_SSH_KEY_ID);
	}

	/**
	 * Returns the path of the public key file to use when connecting
	 * to the SVC cluster as read from the configuration.
	 *
	 * @return a path to file, to be used in conjunction with
	 *   {@link #getPrivateKeyFile()}
	 */
	public static String getPublicKeyFile() {
		// Must pair with getPrivateKeyFile; the two paths are separate properties, so changing one
		// without the other leaves a mismatched key pair.
		return CSMConfiguration.get(SSH_PUBLIC_KEY_FILE_PROPERTY, DEFAULT_SSH_PUBLIC_KEY_FILE);
	}
	
	
	/**
	 * Returns true if the No Copy touch file is present or false otherwise.
	 * @return true or false, depending on whether the touch file is present
	 */
	public static boolean isNoCopyTouchFilePresent() {
		// Unlike the key-file defaults this one is written with '/', which java.io.File also
		// accepts on Windows.
		String touchFile = CSMConfiguration.get(SVC_NO_COPY_TOUCH_FILE_KEY, DEFAULT_SVC_NO_COPY_TOUCH_FILE_LOCATION);
		// A relative path such as the default resolves against the working directory of the
		// process.
		File f = new File(touchFile);
		// Only presence is checked and the contents are never read; the lookup runs on every call,
		// so creating or deleting the file takes effect without a restart.
		return f.exists();
	}
}
