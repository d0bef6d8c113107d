package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.*;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;

/**
 * The copy rules of Metro Global Mirror sessions.
 */
public class MGMRules extends BaseRules
{
	private static final long serialVersionUID = 1L;

	public MGMRules()
	{
		super("Metro Global Mirror", "MGM", "MGM", new String[] { "H1", "H2", "H3", "J3" }, FeatureLicense.FEATURE_MGM);
		setSupportedHW("ESS", "DS6000", "DS8000");
		setCheckCmdClass("DefaultCmdChecker");
		setSessionSites(new SessionSiteRoleMap("Site 1", "H1"), new SessionSiteRoleMap("Site 2", "H2"), new SessionSiteRoleMap("Site 3", "H3", "J3", "I3"));
		addSequence(new Sequence("H1", 0, "H2", 1, "MM")).job("MM_RELATIONSHIP", 1).hyperswapable();
		addSequence(new Sequence("H2", 1, "J3", 3, "GM")).job("GM_MASTER_RELATIONSHIP", 2).relate("GM_XD_RELATIONSHIP", "H2-H3").relate("GM_FC_RELATIONSHIP", "H3-J3");
		addSequence(new Sequence("H2", 1, "H3", 2, "GC")).job("GM_XD_RELATIONSHIP", 3).relate("GM_MASTER_RELATIONSHIP", "H2-J3").hidden();
		addSequence(new Sequence("H3", 2, "J3", 3, "FC")).job("GM_FC_RELATIONSHIP", 9).relate("GM_MASTER_RELATIONSHIP", "H2-J3").hidden().ignoreOOS();
		setAllowfreeze(true);
		addOption(new FreezePolicyOption("H1-H2", false));
		addOption(new HyperswapOptions(false));
		addOption(new ZOSHardenedFreezeOption(false));
		addOption(new RPOOption(0, "H2-J3"));
		addOption(new RPOWarningLevelThresholdOption("H2-J3", 0));
		addOption(new RPOSevereLevelThresholdOption("H2-J3", 0));
		continuousStates("H1", new String[] { "H1-H2", "H2-J3" }, "H2", true, "MM", SYNC);
		continuousStates("H2", new String[] { "H1-H2" }, "H1", true, "MM", SYNC);
	}
}
