/*
 * Defines a one-way Global Mirror session from H1 at site 1 to H2 at site 2 on SVC only. It is
 * checked by GMSVCCmdChecker and built on a GMSVC sequence, and it sets up the RPO options,
 * continuous states and complete modes the same way as the ESS/DS8000 form.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;

import com.ibm.csm.common.options.RPOOption;
import com.ibm.csm.common.options.RPOSevereLevelThresholdOption;
import com.ibm.csm.common.options.RPOWarningLevelThresholdOption;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;

/**
 * The copy rules of Global Mirror Single Direction SVC sessions.
 */
public class GMBasicSVCRules extends BaseRules
{
	private static final long serialVersionUID = 1L;

	public GMBasicSVCRules()
	{
		super("Global Mirror Single Direction SVC", "GMBasicSVC", "GM", new String[] { "H1", "H2" }, FeatureLicense.FEATURE_BASIC);
		setSupportedHW("SVC");
		setCheckCmdClass("GMSVCCmdChecker");
		setSessionSites(new SessionSiteRoleMap("Site 1", "H1"), new SessionSiteRoleMap("Site 2", "H2"));
		addSequence(new Sequence("H1", 0, "H2", 1, "GMSVC")).job("GM_MASTER_RELATIONSHIP", 1);
		addOption(new RPOOption(0));
		addOption(new RPOWarningLevelThresholdOption(0));
		addOption(new RPOSevereLevelThresholdOption(0));
		// As in the ESS/DS8000 form, no reverse-direction states are built, and the recover role
		// is H1, the role the states start from.
		continuousStates("H1", "Start", new Leg[] { leg("H1-H2", ASYNC) }, new String[] { "H1-H2" }, false, "H1", "Recover", null);
		completeModes(new String[] { "H1-H2" }, "TERMINATE H1");
	}
}
