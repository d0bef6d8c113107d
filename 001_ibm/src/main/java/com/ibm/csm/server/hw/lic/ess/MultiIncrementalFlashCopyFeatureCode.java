/*
 * Decides Multiple Incremental FlashCopy support solely from the hardware feature-code query
 * result; exposed as FlashCopyFeatureCodes.MULTI_INCREMENTAL.
 */
package com.ibm.csm.server.hw.lic.ess;

import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

public class MultiIncrementalFlashCopyFeatureCode extends ESSHardwareEnabledFeatureCode {

	@Override
	public String getName() {
		return "Multiple Incremental FlashCopy support";
	}

	@Override
	public boolean isFeatureEnabledOnHardware(ReadFeatureCodesQueryResult data) {
		return data.isMultiIncrementalFCSupported();
	}
}
