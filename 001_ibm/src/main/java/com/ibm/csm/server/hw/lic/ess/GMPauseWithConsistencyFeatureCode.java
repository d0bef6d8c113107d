/*
 * Hardware-flag check for GM pause with consistency; ESSFeatureCodeService.getFeatureCodeString
 * adds its tag when the cached query result reports it.
 */
package com.ibm.csm.server.hw.lic.ess;

import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

public class GMPauseWithConsistencyFeatureCode extends ESSHardwareEnabledFeatureCode {
	@Override
	public boolean isFeatureEnabledOnHardware(ReadFeatureCodesQueryResult data) {
		return data.isGMPauseWithConsistencySupported();
	}

	@Override
	public String getName() {
		return "GM_Pause_with_Consistency";
	}

}
