/*
 * Gates Open Hyperswap purely on code level: ESSFeatureCodeService builds a VRMFIntervalCheck from
 * the single interval returned here and tests the box's current level against it, logging a
 * warning when that level is UNKNOWN.
 */
package com.ibm.csm.server.hw.lic.ess;

import com.ibm.csm.server.hw.lic.CodeLevel;
import com.ibm.csm.server.hw.lic.CodeLevelFeatureCode;
import com.ibm.csm.server.hw.lic.CodeLevelInterval;
import com.ibm.csm.server.hw.lic.FeatureCodeTools;
import com.ibm.csm.server.hw.lic.MinimumCodeLevel;
import com.ibm.csm.server.hw.lic.VRMF;

import java.util.ArrayList;
import java.util.Collection;

/** Open Hyperswap
 */
public class OpenswapFeatureCode implements CodeLevelFeatureCode {

	/**
	 * Default minimum code level for this feature code.
	 */
	private static final VRMF DEFAULT_MINIMUM_CODE_LEVEL = new VRMF(6,5,1,53);
	
	@Override
	public String getName() {
		return "Open Hyperswap";
	}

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
