/*
 * Multi-target support can be granted two ways: ESSFeatureCodeService first tests the current code
 * level against the minimum-level interval here, and only when that fails falls back to the
 * hardware feature-code flag. A user setting read by FeatureCodeTools can also enable the hardware
 * path.
 */
package com.ibm.csm.server.hw.lic.ess;

import com.ibm.csm.server.hw.lic.CodeLevel;
import com.ibm.csm.server.hw.lic.CodeLevelFeatureCode;
import com.ibm.csm.server.hw.lic.CodeLevelInterval;
import com.ibm.csm.server.hw.lic.FeatureCodeTools;
import com.ibm.csm.server.hw.lic.MinimumCodeLevel;
import com.ibm.csm.server.hw.lic.VRMF;
import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Multi-Target Support feature code
 */
public class MultiTargetFeatureCode extends ESSHardwareEnabledFeatureCode implements CodeLevelFeatureCode {
	private static final VRMF DEFAULT_MINIMUM_CODE_LEVEL = new VRMF(7,7,40,1);

	@Override
	public String getName() {
		return "Multi-Target Support";
	}

	@Override
	public boolean isFeatureEnabledOnHardware(ReadFeatureCodesQueryResult data) {
		// A missing query result counts as not supported rather than throwing.
		if( data == null ){
			return false;
		}
		return data.isMultiTargetSupported();
	}

	// implement CodeLevelFeatureCode features
	
	@Override
	public Collection<CodeLevelInterval> getSupportedCodeLevels() {
		ArrayList<CodeLevelInterval> supportedIntervals = new ArrayList<CodeLevelInterval>();
		CodeLevel minimumCodeLevel = getMinimumCodeLevel();
		supportedIntervals.add(new MinimumCodeLevel(minimumCodeLevel));
		return supportedIntervals;
	}

	public CodeLevel getMinimumCodeLevel() {
		CodeLevel minimumCodeLevel = FeatureCodeTools.getMinimumFeatureCodeLevel(this, DEFAULT_MINIMUM_CODE_LEVEL);
		return minimumCodeLevel;
	}
}
