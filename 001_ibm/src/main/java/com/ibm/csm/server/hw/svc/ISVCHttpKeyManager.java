package com.ibm.csm.server.hw.svc;

import com.ibm.csm.server.hw.HardwareException;

import javax.naming.AuthenticationException;

/**
 * A class for managing the installation of the CSM public key on SVC. This
 * public key will be added in HTTP post data and used to authenticate the user.
 */
public interface ISVCHttpKeyManager {

	/**
	 * Checks to see if our key has been installed on the SVC server.
	 * 
	 * @return true if the key has been installed.
	 */
	boolean isKeyInstalled() throws AuthenticationException, HardwareException;

	/**
	 * Transmits our public key to the server, and issues a command to add it to
	 * its authorized_keys file.
	 * 
	 * @return true if successful, else false
	 */
	boolean installKey() throws AuthenticationException, HardwareException;

}
