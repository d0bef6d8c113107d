package com.ibm.csm.server.hw.lic.ess;

import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

/**
 *  This class represents the support for the synchronous mirroring feature code: Metro Mirror.
 */
public class MetroMirrorFeatureCode extends ESSHardwareEnabledFeatureCode {

	/**
	 * Test to see if specified hardware version support Metro Mirror
	 * @param data version data from hardware
	 */
	@Override
	public boolean isFeatureEnabledOnHardware(ReadFeatureCodesQueryResult data) {
		  // Installed exactly when the hardware reports Metro Mirror support; data must be
		  // non-null.
		  return data.isMMSupported();
	}

	@Override
	public String getName() {
		return "MM";
	}

}
