/*
 * Restores the saved username and password for the connection named by the saved main and
 * secondary addresses.
 */
package com.ibm.csm.server.hw.ess;

import com.ibm.ess.api.client.essni.ESSNIClient;

public class ESSNIClientUsernamePasswordRollback extends ESSNIClientRollback {

	public ESSNIClientUsernamePasswordRollback(String hmcMainAddrOrig, String hmcSecondaryAddrOrig, String usernameOrig, String passwordOrig) {
		super(hmcMainAddrOrig, hmcSecondaryAddrOrig, usernameOrig, passwordOrig);
	}

    @Override
	public boolean rollback() {
        // Combines both saved addresses into one connection location and returns what
        // updateEssniConfig reports; no exception is caught here.
        String connectionLocation = ESSNIClient.buildConnectionLocation(this.getHmcMainAddrOrig(), this.getHmcSecondaryAddrOrig());
        return ESSNIClient.updateEssniConfig(connectionLocation, this.getUsernameOrig(), this.getPasswordOrig());
	}

}
