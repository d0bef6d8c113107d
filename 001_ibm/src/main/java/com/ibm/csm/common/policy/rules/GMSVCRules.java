/*
 * Defines two-site Global Mirror failover/failback rules on SVC under the advanced license. It
 * adds one GMSVC master sequence from H1 to H2, the RPO options and auto restart disabled, then
 * calls failoverFailback and enableCopyStates for that pair. It matches the change-volume SVC
 * rules, except that it adds no change volume or cycle period option.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.EnableAutoRestartOption;
import com.ibm.csm.common.options.RPOOption;
import com.ibm.csm.common.options.RPOSevereLevelThresholdOption;
import com.ibm.csm.common.options.RPOWarningLevelThresholdOption;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;

/**
 * The copy rules of Global Mirror Failover/Failback SVC sessions.
 */
public class GMSVCRules extends BaseRules
{
	private static final long serialVersionUID = 1L;

	public GMSVCRules()
	{
		super("Global Mirror Failover/Failback SVC", "GMSVC", "GM", new String[] { "H1", "H2" }, FeatureLicense.FEATURE_ADVANCED);
		setSupportedHW("SVC");
		setCheckCmdClass("GMSVCCmdChecker");
		setSessionSites(new SessionSiteRoleMap("Site 1", "H1"), new SessionSiteRoleMap("Site 2", "H2"));
		// The indexes 0 and 1 match H1 and H2 in the roles array.
		addSequence(new Sequence("H1", 0, "H2", 1, "GMSVC")).job("GM_MASTER_RELATIONSHIP", 1);
		addOption(new RPOOption(0));
		addOption(new RPOWarningLevelThresholdOption(0));
		addOption(new RPOSevereLevelThresholdOption(0));
		addOption(new EnableAutoRestartOption(false));
		failoverFailback("H1-H2", false, ASYNC, null);
		enableCopyStates("H1-H2", false);
	}
}
