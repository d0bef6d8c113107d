/*
 * Describes the ESE FlashCopy target-role capability purely by code level: the box qualifies when
 * its current level falls within the single interval returned here, which ESSFeatureCodeService
 * checks with VRMFIntervalCheck against the level it reads from the element catalog or the
 * hardware.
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

/** ESE in FlashCopy Target Role 
 */
public class ESEFlashCopyFeatureCode implements CodeLevelFeatureCode {

	/**
	 * Default minimum code level for this feature code.
	 */
	static VRMF DEFAULT_MINIMUM_CODE_LEVEL = new VRMF(7,6,20,144);
	
	@Override
	public Collection<CodeLevelInterval> getSupportedCodeLevels() {
		ArrayList<CodeLevelInterval> supportedIntervals = new ArrayList<CodeLevelInterval>();
		CodeLevel minimumCodeLevel = getMinimumCodeLevel();
		supportedIntervals.add(new MinimumCodeLevel(minimumCodeLevel));
		return supportedIntervals;
	}

	@Override
	public String getName() {
		return "ESE in FlashCopy target role";
	}
	
	public CodeLevel getMinimumCodeLevel() {
		CodeLevel minimumCodeLevel = FeatureCodeTools.getMinimumFeatureCodeLevel(this, DEFAULT_MINIMUM_CODE_LEVEL);
		return minimumCodeLevel;
	}
	

}
