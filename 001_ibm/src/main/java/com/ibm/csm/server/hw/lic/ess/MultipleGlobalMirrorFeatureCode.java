/*
 * Treats Multiple Global Mirror as enabled when the hardware query reports phase-one support for
 * either FB or CKD; the decision rests on those two flags alone.
 */
package com.ibm.csm.server.hw.lic.ess;

import com.ibm.csm.server.hw.lic.VRMF;
import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

public class MultipleGlobalMirrorFeatureCode extends ESSHardwareEnabledFeatureCode {

	/**
	 * Default minimum code level for this feature code.
	 */
	private static final VRMF DEFAULT_MINIMUM_CODE_LEVEL = new VRMF(6,5,1,53);
	
	@Override
	public boolean isFeatureEnabledOnHardware(ReadFeatureCodesQueryResult data) {
		return data.isMultipleGMPhaseOneSupportedFB() || data.isMultipleGMPhaseOneSupportedCKD();
	}

	@Override
	public String getName() {
		return "ESS/DS Multiple Global Mirror Support";
	}
}
