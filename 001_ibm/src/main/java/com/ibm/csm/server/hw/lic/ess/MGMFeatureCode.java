package com.ibm.csm.server.hw.lic.ess;

import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

/**
 *  This class represents the support for the three-site mirroring feature code: Metro-Global Mirror.
 */
public class MGMFeatureCode extends ESSHardwareEnabledFeatureCode {

	/**
	 * Test to see if MGMFeatureCode is supported on specified hardware
	 * @param data version data from hardware
	 */
	@Override
	public boolean isFeatureEnabledOnHardware(ReadFeatureCodesQueryResult data) {
		  // Installed exactly when the hardware reports Metro-Global Mirror support; data must be
		  // non-null.
		  return data.isMGMSupported();
	}

	@Override
	public String getName() {
		return "MGM";
	}

}
