/*
 * Defines a three-site Metro Global Mirror session with a practice copy on ESS, DS6000 and DS8000.
 * The constructor adds five sequences, the freeze, HyperSwap and z/OS hardened freeze options, and
 * RPO options tied to the H2-J3 master pair. It builds two sets of continuous states: one from H1
 * over both the MM and GM legs, and one from H2 over the MM leg only. It offers each set as a
 * start from the other, and adds a Flash operation on the practice pair that can be reached from
 * two H1 states.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.ESSFCOptions;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.RPOOption;
import com.ibm.csm.common.options.RPOSevereLevelThresholdOption;
import com.ibm.csm.common.options.RPOWarningLevelThresholdOption;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;

/**
 * The copy rules of Metro Global Mirror with Practice sessions: H1 copies to H2 by Metro Mirror, and H2 copies on to H3 by
 * Global Mirror (Global Copy to H3, consistency groups on the journal J3); H1-H2 can be managed by
 * z/OS HyperSwap. A recover moves the hosts to H2, which can copy back to H1. Flash refreshes the practice
 * copy I3 from the journal-consistent H3.
 */
public class MGMPracticeOneSiteRules extends BaseRules
{
	private static final long serialVersionUID = 1L;

	public MGMPracticeOneSiteRules()
	{
		super("Metro Global Mirror with Practice", "MGMPracticeOneSite", "MGM", new String[] { "H1", "H2", "H3", "J3", "I3" }, FeatureLicense.FEATURE_MGM);
		setSupportedHW("ESS", "DS6000", "DS8000");
		setCheckCmdClass("DefaultCmdChecker");
		setSessionSites(new SessionSiteRoleMap("Site 1", "H1"), new SessionSiteRoleMap("Site 2", "H2"), new SessionSiteRoleMap("Site 3", "H3", "J3", "I3"));
		// The role indexes 0 to 4 used in these sequences equal the positions of H1, H2, H3, J3
		// and I3 in the roles array; for example, J3 is 3 and I3 is 4.
		addSequence(new Sequence("H1", 0, "H2", 1, "MM")).job("MM_RELATIONSHIP", 1).hyperswapable();
		// The master H2-J3 relates to its Global Copy and FlashCopy legs by pair name, and both
		// legs relate back to "H2-J3".
		addSequence(new Sequence("H2", 1, "J3", 3, "GM")).job("GM_MASTER_RELATIONSHIP", 2).relate("GM_XD_RELATIONSHIP", "H2-H3").relate("GM_FC_RELATIONSHIP", "H3-J3");
		addSequence(new Sequence("H2", 1, "H3", 2, "GC")).job("GM_XD_RELATIONSHIP", 3).relate("GM_MASTER_RELATIONSHIP", "H2-J3").hidden();
		addSequence(new Sequence("H3", 2, "J3", 3, "FC")).job("GM_FC_RELATIONSHIP", 9).relate("GM_MASTER_RELATIONSHIP", "H2-J3").hidden().ignoreOOS();
		addSequence(new Sequence("H3", 2, "I3", 4, "FC")).job("GM_FC_PRACTICE", 4).hidden();
		addOption(new ESSFCOptions("H3-I3", new CmdFlagOption[] { ESSFCFlashCmdOption.NO_COPY, ESSFCFlashCmdOption.INCREMENTAL }));
		setAllowfreeze(true);
		addOption(new FreezePolicyOption("H1-H2", false));
		addOption(new HyperswapOptions(false));
		addOption(new ZOSHardenedFreezeOption(false));
		// Unlike the two-site rules, these RPO options are given the GM master pair "H2-J3"
		// explicitly, because this session also holds the Metro Mirror pair H1-H2.
		addOption(new RPOOption(0, "H2-J3"));
		addOption(new RPOWarningLevelThresholdOption("H2-J3", 0));
		addOption(new RPOSevereLevelThresholdOption("H2-J3", 0));
		String[] both = { "H1-H2", "H2-J3" }, mm = { "H1-H2" };
		// The H1 start uses both legs, synchronous H1-H2 and asynchronous H2-J3, and passes
		// "H1-H2" as its last argument. The H2 start uses the synchronous leg only and passes
		// null.
		String h1 = continuousStates("H1", "Start H1->H2->H3", new Leg[] { leg("H1-H2", SYNC), leg("H2-J3", ASYNC) }, both, true, "H2", "Recover H2", "H1-H2");
		String h2 = continuousStates("H2", "Start H2->H1", new Leg[] { leg("H1-H2", SYNC) }, mm, true, "H1", "Recover H1", null);
		offerStart("H2", "Start H1->H2->H3", h1);
		offerStart("H1", "Start H2->H1", h2);
		completeModes(both, "TERMINATE H1");
		// The operation is registered under the name "FLASH H3-I3", and the offers in the loop
		// below refer to it by exactly that string.
		op("FLASH H3-I3", null, run("flash", "H3-I3"));
		// For each of PREPARED and SUSPENDED, the state that getState looks up for H1 gets a
		// "Flash" action that runs that operation.
		for (String state : new String[] { PREPARED, SUSPENDED })
			offer(getState(state, "H1"), "Flash", "FLASH H3-I3");
	}
}
