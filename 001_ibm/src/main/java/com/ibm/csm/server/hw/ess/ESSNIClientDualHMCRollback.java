package com.ibm.csm.server.hw.ess;

import com.ibm.csm.server.log.HWLog;
import com.ibm.ess.api.client.essni.ESSNIClient;

import java.net.UnknownHostException;

/**
 * Subclass of ESSNIClientRollback that implements the rollback method for dual HMC scenarios.
 * 
 */
public class ESSNIClientDualHMCRollback extends ESSNIClientRollback {

	public ESSNIClientDualHMCRollback(String hmcMainAddrOrig, String hmcSecondaryAddrOrig, String usernameOrig, String passwordOrig) {
		super(hmcMainAddrOrig, hmcSecondaryAddrOrig, usernameOrig, passwordOrig);
	}
	
	/**
	 * Rolls back the values in the ESSNIClient.
	 * @return true on success, false on failure.
	 */
	@Override
	public boolean rollback() {
	    // Restores both the main and secondary HMC addresses along with the original credentials.
	    final String METHOD = "rollback";
	    //Set the ipAddr and username/pass back to the original values.
		try {
			ESSNIClient.addEssniDualConfig(this.getHmcMainAddrOrig(), 
					this.getHmcSecondaryAddrOrig(), 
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
