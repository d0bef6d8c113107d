/*
 * Configures a BaseRules instance for the three-site Metro Mirror plus Global Mirror session
 * without a practice copy. Its sequences, options and the two multiTargetStates calls match
 * MT_MM_GMPracticeRules except for the missing H3-I3 FlashCopy and flash op. Completion is judged
 * over H1-H2 and H1-J3, and production site commands cover all three host roles.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperSwapPriorityOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.RPOOption;
import com.ibm.csm.common.options.RPOSevereLevelThresholdOption;
import com.ibm.csm.common.options.RPOWarningLevelThresholdOption;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;

/**
 * The copy rules of Metro Mirror - Global Mirror sessions: H1 copies by Metro Mirror to H2 and by Global Mirror to
 * H3 (Global Copy to H3, consistency groups on the journal J3); after a recover to H2, H2 copies
 * back to H1 and on to H3 by Global Copy. z/OS can manage H1-H2 and swap the hosts to H2.
 */
public class MT_MM_GMRules extends BaseRules
{
	private static final long serialVersionUID = 1L;

	public MT_MM_GMRules()
	{
		super("Metro Mirror - Global Mirror", "MT_MM_GM", "MT-MM-GM", new String[] { "H1", "H2", "H3", "J3" }, FeatureLicense.FEATURE_MGM);
		setSupportedHW("ESS", "DS6000", "DS8000");
		setCheckCmdClass("MT_MM_GM_CmdChecker");
		setSessionSites(new SessionSiteRoleMap("Site 1", "H1"), new SessionSiteRoleMap("Site 2", "H2"), new SessionSiteRoleMap("Site 3", "H3", "J3"));
		addSequence(new Sequence("H1", 0, "H2", 1, "MM")).job("MM_RELATIONSHIP", 1).hyperswapable();
		addSequence(new Sequence("H1", 0, "J3", 3, "GM")).job("GM_MASTER_RELATIONSHIP", 2).relate("GM_XD_RELATIONSHIP", "H1-H3").relate("GM_FC_RELATIONSHIP", "H3-J3");
		// H1-H3 and H2-H3 both relate to the master H1-J3 and share the GM_XD_RELATIONSHIP job, so
		// either can feed the site 3 copy.
		addSequence(new Sequence("H1", 0, "H3", 2, "GC")).job("GM_XD_RELATIONSHIP", 7).relate("GM_MASTER_RELATIONSHIP", "H1-J3").hidden();
		addSequence(new Sequence("H2", 1, "H3", 2, "GC")).job("GM_XD_RELATIONSHIP", 8).relate("GM_MASTER_RELATIONSHIP", "H1-J3").hidden();
		addSequence(new Sequence("H3", 2, "J3", 3, "FC")).job("GM_FC_RELATIONSHIP", 9).relate("GM_MASTER_RELATIONSHIP", "H1-J3").hidden().ignoreOOS();
		setAllowfreeze(true);
		addOption(new FreezePolicyOption("H1-H2", false));
		addOption(new HyperswapOptions("H1-H2", false));
		addOption(new ZOSHardenedFreezeOption("H1-H2", false));
		addOption(new HyperSwapPriorityOption(3));
		addOption(new RPOOption(0, "H1-J3"));
		addOption(new RPOWarningLevelThresholdOption("H1-J3", 0));
		addOption(new RPOSevereLevelThresholdOption("H1-J3", 0));
		// Each array has one entry per leg. Only the H1-H2 leg gets a HyperSwap label, the
		// IF_HS_CMD_AVAILABLE_H1H2 check and an event; the H1-J3 leg has null and 0.
		multiTargetStates("H1", "Start H1->H2 H1->H3", "StartGC H1->H2 H1->H3", new Leg[] { leg("H1-H2", SYNC), leg("H1-J3", ASYNC) },
				new String[] { "Start H1->H2", "StartGM H1->H3" }, new String[] { "HyperSwap", null }, new int[] { IF_HS_CMD_AVAILABLE_H1H2, 0 },
				new String[] { "hyperswap event", null }, false);
		// From H2 the legs are Metro Mirror back to H1 and Global Copy H2-H3; the start labels
		// follow that order.
		multiTargetStates("H2", "Start H2->H1 H2->H3", "StartGC H2->H1 H2->H3", new Leg[] { leg("H1-H2", SYNC), leg("H2-H3", GC) },
				new String[] { "Start H2->H1", "StartGC H2->H3" }, new String[] { "HyperSwap", null }, new int[] { IF_HS_CMD_AVAILABLE_H1H2, 0 },
				new String[] { "hyperswap event", null }, false);
		// TERMINATE H1 is the named command when completion is judged over H1-H2 and H1-J3.
		completeModes(new String[] { "H1-H2", "H1-J3" }, "TERMINATE H1");
		productionSiteCommands(new String[] { "H1", "H2", "H3" });
	}
}
