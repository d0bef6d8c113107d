/*
 * Defines two-site Global Mirror failover/failback rules for XIV, with one GMXIV master sequence
 * from H1 to H2. Besides the three RPO options, it adds an XIV RPO option given 30 and a schedule
 * option. Then failoverFailback builds the states for the H1-H2 pair.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.RPOXIVOption;
import com.ibm.csm.common.options.ScheduleOption;
import com.ibm.csm.common.options.RPOOption;
import com.ibm.csm.common.options.RPOSevereLevelThresholdOption;
import com.ibm.csm.common.options.RPOWarningLevelThresholdOption;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;

/**
 * The copy rules of Global Mirror Failover/Failback XIV sessions.
 */
public class GMXIVRules extends BaseRules
{
	private static final long serialVersionUID = 1L;

	public GMXIVRules()
	{
		super("Global Mirror Failover/Failback XIV", "GMXIV", "GM", new String[] { "H1", "H2" }, FeatureLicense.FEATURE_ADVANCED);
		setSupportedHW("XIV");
		setCheckCmdClass("DefaultCmdChecker");
		setSessionSites(new SessionSiteRoleMap("Site 1", "H1"), new SessionSiteRoleMap("Site 2", "H2"));
		addSequence(new Sequence("H1", 0, "H2", 1, "GMXIV")).job("GM_MASTER_RELATIONSHIP", 1);
		addOption(new RPOOption(0));
		addOption(new RPOWarningLevelThresholdOption(0));
		addOption(new RPOSevereLevelThresholdOption(0));
		addOption(new RPOXIVOption(30));
		addOption(new ScheduleOption());
		// Unlike the SVC failover/failback rules, no enableCopyStates call follows this one.
		failoverFailback("H1-H2", false, ASYNC, null);
	}
}
