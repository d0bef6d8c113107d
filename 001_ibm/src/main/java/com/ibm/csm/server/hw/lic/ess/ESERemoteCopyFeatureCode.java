package com.ibm.csm.server.hw.lic.ess;

import com.ibm.csm.server.hw.lic.VRMF;
import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

/** 
 * ESS/DS ESE Remote Copy Feature Code
 */
public class ESERemoteCopyFeatureCode extends ESSHardwareEnabledFeatureCode {

	/**
	 * Default minimum code level for this feature code.
	 */
	final static VRMF DEFAULT_MINIMUM_CODE_LEVEL = new VRMF(7,6,20,0);
	private static final int MINIMUM_VERSION = 6;

	/**
	 * Test to see if ESE Remote Copy is supported on specified hardware
	 * @param data version data from hardware
	 */
	@Override
	public boolean isFeatureEnabledOnHardware(ReadFeatureCodesQueryResult data) {
		// Only the version string is parsed here; the enabled flag is read from the same data
		// below.
		VRMF hwVersion = VRMF.parseString(data.getVersionString());
		if (MINIMUM_VERSION <= hwVersion.getVersion()  && DEFAULT_MINIMUM_CODE_LEVEL.isLessThanOrEqualToIgnoreVersion(hwVersion)) { // testing against minimum version 
			return data.isESERemoteCopyFeatureCodeEnabled();
		}
		// Below either minimum the feature is reported off, even if the hardware flag is set.
		return false;
	}

	@Override
	public String getName() {
		return "ESS/DS ESE Remote Copy Feature Code";
	}
}
