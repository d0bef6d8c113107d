package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.*;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;

/**
 * The copy rules of Metro Mirror - Global Mirror with Site 3 Global Mirror sessions.
 */
public class MT_MM_GM_Site3GMRules extends BaseRules
{
	private static final long serialVersionUID = 1L;

	public MT_MM_GM_Site3GMRules()
	{
		super("Metro Mirror - Global Mirror with Site 3 Global Mirror", "MT_MM_GM_Site3GM", "MT-MM-GM", new String[] { "H1", "H2", "H3", "J3" }, FeatureLicense.FEATURE_MGM);
		setSupportedHW("ESS", "DS6000", "DS8000");
		setCheckCmdClass("MT_MM_GM_CmdChecker");
		setSessionSites(new SessionSiteRoleMap("Site 1", "H1"), new SessionSiteRoleMap("Site 2", "H2"), new SessionSiteRoleMap("Site 3", "H3", "J3", "I3"));
		addSequence(new Sequence("H1", 0, "H2", 1, "MM")).job("MM_RELATIONSHIP", 1).hyperswapable();
		setAllowfreeze(true);
		addOption(new FreezePolicyOption("H1-H2", false));
		addOption(new HyperswapOptions("H1-H2", false));
		addOption(new ZOSHardenedFreezeOption("H1-H2", false));
		addOption(new HyperSwapPriorityOption(3));
		addSequence(new Sequence("H1", 0, "J3", 3, "GM")).job("GM_MASTER_RELATIONSHIP", 2).relate("GM_XD_RELATIONSHIP", "H1-H3").relate("GM_FC_RELATIONSHIP", "H3-J3");
		addSequence(new Sequence("H1", 0, "H3", 2, "GC")).job("GM_XD_RELATIONSHIP", 7).relate("GM_MASTER_RELATIONSHIP", "H1-J3").hidden();
		addSequence(new Sequence("H2", 1, "H3", 2, "GC")).job("GM_XD_RELATIONSHIP", 8).relate("GM_MASTER_RELATIONSHIP", "H1-J3").hidden();
		addSequence(new Sequence("H3", 2, "J3", 3, "FC")).job("GM_FC_RELATIONSHIP", 9).relate("GM_MASTER_RELATIONSHIP", "H1-J3").hidden().ignoreOOS();
		addOption(new RPOOption(0, "H1-J3"));
		addOption(new RPOWarningLevelThresholdOption("H1-J3", 0));
		addOption(new RPOSevereLevelThresholdOption("H1-J3", 0));
		continuousStates("H1", new String[] { "H1-H2", "H1-J3" }, null, false, "MM", SYNC);
		continuousStates("H2", new String[] { "H1-H2", "H2-H3" }, null, false, "MM", SYNC);
		continuousStates("H3", new String[] { "H1-H3" }, "H1", false, "GM", ASYNC);
	}
}
