package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.*;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;

/**
 * The copy rules of Metro Mirror - Metro Mirror sessions.
 */
public class MT_MM_MMRules extends BaseRules
{
	private static final long serialVersionUID = 1L;

	public MT_MM_MMRules()
	{
		super("Metro Mirror - Metro Mirror", "MT_MM_MM", "MT", new String[] { "H1", "H2", "H3" }, FeatureLicense.FEATURE_MGM);
		setSupportedHW("ESS", "DS6000", "DS8000");
		setCheckCmdClass("MT_MMCmdChecker");
		setSessionSites(new SessionSiteRoleMap("Site 1", "H1"), new SessionSiteRoleMap("Site 2", "H2"), new SessionSiteRoleMap("Site 3", "H3", "J3", "I3"));
		addSequence(new Sequence("H1", 0, "H2", 1, "MM")).job("MM_RELATIONSHIP", 1).hyperswapable();
		setAllowfreeze(true);
		addOption(new FreezePolicyOption("H1-H2", false));
		addOption(new HyperswapOptions("H1-H2", false));
		addOption(new ZOSHardenedFreezeOption("H1-H2", false));
		addOption(new HyperSwapPriorityOption(3));
		addSequence(new Sequence("H1", 0, "H3", 2, "MM")).job("MM_RELATIONSHIP", 7).hyperswapable();
		addSequence(new Sequence("H2", 1, "H3", 2, "MM")).job("MM_RELATIONSHIP", 8).hyperswapable();
		addOption(new FreezePolicyOption("H1-H3", false));
		addOption(new FreezePolicyOption("H2-H3", false));
		addOption(new HyperswapOptions("H1-H3", false));
		addOption(new HyperswapOptions("H2-H3", false));
		continuousStates("H1", new String[] { "H1-H2", "H1-H3" }, null, false, "MM", SYNC);
		continuousStates("H2", new String[] { "H1-H2", "H2-H3" }, null, false, "MM", SYNC);
		continuousStates("H3", new String[] { "H1-H3", "H2-H3" }, null, false, "MM", SYNC);
	}
}
