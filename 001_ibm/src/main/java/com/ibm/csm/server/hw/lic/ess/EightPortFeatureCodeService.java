/*
 * Reports eight-port device support by code level only: ESSFeatureCodeService tests the box's
 * current code level against the single minimum-level interval returned here, so no hardware
 * feature-code flag is consulted.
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

public class EightPortFeatureCodeService implements CodeLevelFeatureCode {
	/**
	 * The four parts follow the order queryCodeLevelFromHardware uses to build a level: microcode
	 * version, release, maintenance release and fix number, here 7.7.0.0.
	 */
	public static final VRMF DEFAULT_MINIMUM_CODE_LEVEL = new VRMF(7, 7, 0, 0);

	private String boxName;
	
	/**
	 * basic ctor
	 */
	public EightPortFeatureCodeService() { }
	
	public EightPortFeatureCodeService(String boxname) {
		boxName = boxname;
	}
	

	@Override
	public String getName() {
		return "Eight port device";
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
