package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.*;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.common.policy.SequenceOptions;

/**
 * The copy rules of FlashCopy sessions.
 */
public class FCRules extends BaseRules
{
	private static final long serialVersionUID = 1L;

	public FCRules()
	{
		super("FlashCopy", "FC", "FC", new String[] { "H1", "T1" }, FeatureLicense.FEATURE_BASIC);
		setSupportedHW("ESS", "DS6000", "DS8000", "SVC");
		setCheckCmdClass("DefaultCmdChecker");
		setSessionSites(new SessionSiteRoleMap("Site 1", "H1", "T1"));
		addSequence(new Sequence("H1", 0, "T1", 1, "FC"));
		addOption(new ESSFCOptions());
		pointInTimeStates("H1", "H1-T1", "flash", true);
	}
}
