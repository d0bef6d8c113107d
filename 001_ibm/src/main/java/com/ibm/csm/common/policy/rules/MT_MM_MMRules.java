/*
 * Configures a BaseRules instance for three-site Metro Mirror in which each of H1, H2 and H3 can
 * be the production mode. All three role pairs are hyperswapable and get their own freeze,
 * HyperSwap and hardened-freeze options. A loop over the roles derives, for each mode, its two
 * targets, its legs and the per-leg labels, HyperSwap checks and events, then calls
 * multiTargetStates.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperSwapPriorityOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;

/**
 * The copy rules of Metro Mirror - Metro Mirror sessions: the production site copies by Metro
 * Mirror (or Global Copy) to both other sites, or to one of them; z/OS can manage every role pair
 * and swap the hosts to either target.
 */
public class MT_MM_MMRules extends BaseRules
{
	private static final long serialVersionUID = 1L;

	public MT_MM_MMRules()
	{
		super("Metro Mirror - Metro Mirror", "MT_MM_MM", "MT", new String[] { "H1", "H2", "H3" }, FeatureLicense.FEATURE_MGM);
		setSupportedHW("ESS", "DS6000", "DS8000");
		setCheckCmdClass("MT_MMCmdChecker");
		setSessionSites(new SessionSiteRoleMap("Site 1", "H1"), new SessionSiteRoleMap("Site 2", "H2"), new SessionSiteRoleMap("Site 3", "H3"));
		addSequence(new Sequence("H1", 0, "H2", 1, "MM")).job("MM_RELATIONSHIP", 1).hyperswapable();
		addSequence(new Sequence("H1", 0, "H3", 2, "MM")).job("MM_RELATIONSHIP", 7).hyperswapable();
		addSequence(new Sequence("H2", 1, "H3", 2, "MM")).job("MM_RELATIONSHIP", 8).hyperswapable();
		setAllowfreeze(true);
		for (String seq : new String[] { "H1-H2", "H1-H3", "H2-H3" })
		{
			addOption(new FreezePolicyOption(seq, false));
			addOption(new HyperswapOptions(seq, false));
			addOption(new ZOSHardenedFreezeOption(seq, false));
		}
		addOption(new HyperSwapPriorityOption(3));
		String[] roles = getRoles();
		for (String mode : roles)
		{
			// The array holds two targets, so roles must have exactly three entries; a fourth
			// would overflow it. For mode H2, to becomes {H1, H3}, in the order of roles.
			String[] to = new String[2];
			int n = 0;
			for (String role : roles)
				if (!role.equals(mode))
					to[n++] = role;
			Leg[] legs = { leg(seqBetween(mode, to[0]), SYNC), leg(seqBetween(mode, to[1]), SYNC) };
			// the pairs between the two targets copied last: where they are Defined, the legs resync
			for (Leg leg : legs)
				leg.fullCopySeq = seqBetween(to[0], to[1]);
			String[] singles = new String[2], swaps = new String[2], events = new String[2];
			int[] checks = new int[2];
			for (int i = 0; i < 2; i++)
			{
				// The pair name drops the dash and lowercases, so a leg on H1-H2 gives h1h2, the
				// label "HyperSwap H2" from mode H1, the event "hyperswap h1h2 event" and
				// IF_HS_CMD_AVAILABLE_H1H2. Any pair other than h1h2 or h1h3 selects the H2H3
				// check.
				String pair = legs[i].seq.replace("-", "").toLowerCase();
				singles[i] = "Start " + mode + "->" + to[i];
				swaps[i] = "HyperSwap " + to[i];
				events[i] = "hyperswap " + pair + " event";
				checks[i] = "h1h2".equals(pair) ? IF_HS_CMD_AVAILABLE_H1H2 : "h1h3".equals(pair) ? IF_HS_CMD_AVAILABLE_H1H3 : IF_HS_CMD_AVAILABLE_H2H3;
			}
			// Unlike the MM-GM sessions, every leg here has a HyperSwap entry and the final
			// argument is true.
			multiTargetStates(mode, "Start", "StartGC", legs, singles, swaps, checks, events, true);
		}
		completeModes(new String[] { "H1-H2", "H1-H3" }, "TERMINATE H1");
		productionSiteCommands(roles);
	}
}
