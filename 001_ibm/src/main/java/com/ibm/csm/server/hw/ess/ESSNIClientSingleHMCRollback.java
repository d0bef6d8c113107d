/*
 * Restores a single-HMC ESSNI configuration from the saved main address and credentials, ignoring
 * the saved secondary address. rollback returns true once the restore call completes and false,
 * after logging, if the host cannot be resolved.
 */
package com.ibm.csm.server.hw.ess;

import com.ibm.csm.server.log.HWLog;
import com.ibm.ess.api.client.essni.ESSNIClient;

import java.net.UnknownHostException;

public class ESSNIClientSingleHMCRollback extends ESSNIClientRollback {

	public ESSNIClientSingleHMCRollback(String hmcMainAddrOrig, String hmcSecondaryAddrOrig, String usernameOrig, String passwordOrig) {
		super(hmcMainAddrOrig, hmcSecondaryAddrOrig, usernameOrig, passwordOrig);
	}


	@Override
	public boolean rollback() {
	    final String METHOD = "rollback";

	    //Set the ipAddr and username/pass back to the original values.
		try {
			ESSNIClient.addEssniSingleConfig(this.getHmcMainAddrOrig(), 
					this.getUsernameOrig(),
					this.getPasswordOrig(),
					1);
			return true;
		} catch (UnknownHostException uhe) {
			HWLog.log.exception(this, METHOD, uhe);
			return false;
		}
	}

}
