package com.ibm.csm.server.hw.lic.ess;

import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

/**
 *  This class represents the support for the Global Mirror feature code for ESS and DS8000 boxes.
 */
public class GlobalMirrorFeatureCode extends ESSHardwareEnabledFeatureCode {

	/**
	 * Test to see if Global Mirror is supported on specified hardware
	 * @param data version data from hardware
	 */
	@Override
	public boolean isFeatureEnabledOnHardware(ReadFeatureCodesQueryResult data) {
		  // Installed exactly when the hardware reports Global Mirror support; data must be
		  // non-null.
		  return data.isGMSupported();
	}

	@Override
	public String getName() {
		return "GM";
	}

}
