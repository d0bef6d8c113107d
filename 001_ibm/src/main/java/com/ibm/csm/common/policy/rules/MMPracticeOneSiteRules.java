/*
 * Configures a BaseRules instance for Metro Mirror with a practice copy, using roles H1, I2 and
 * H2. Sequences are a hidden incremental no-copy FlashCopy H2-I2 and a hyperswapable Metro Mirror
 * H1-I2, and practiceStates builds the states from both.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.ESSFCOptions;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;

/**
 * The copy rules of Metro Mirror with Practice sessions: H1 copies to the intermediate volumes I2 at site 2, whose
 * FlashCopy H2 holds the practice copy.
 */
public class MMPracticeOneSiteRules extends BaseRules
{
	private static final long serialVersionUID = 1L;

	public MMPracticeOneSiteRules()
	{
		super("Metro Mirror with Practice", "MMPracticeOneSite", "MM", new String[] { "H1", "I2", "H2" }, FeatureLicense.FEATURE_ADVANCED);
		setSupportedHW("ESS", "DS6000", "DS8000");
		setCheckCmdClass("DefaultCmdChecker");
		setSessionSites(new SessionSiteRoleMap("Site 1", "H1"), new SessionSiteRoleMap("Site 2", "I2", "H2"));
		addSequence(new Sequence("H2", 2, "I2", 1, "FC")).job("GM_FC_PRACTICE", 4).hidden();
		// The FlashCopy sequence is created with H2 as the first role and I2 as the second; the
		// flipped flag is set on that same H2-I2 name.
		setSequenceRolesFlipped("H2-I2");
		addOption(new ESSFCOptions("H2-I2", new CmdFlagOption[] { ESSFCFlashCmdOption.NO_COPY, ESSFCFlashCmdOption.INCREMENTAL }));
		addSequence(new Sequence("H1", 0, "I2", 1, "MM")).hyperswapable();
		setAllowfreeze(true);
		addOption(new FreezePolicyOption(false));
		addOption(new HyperswapOptions("H1-I2", false));
		// The final practiceStates arguments pair with the options above: H1-I2 is passed as the
		// sequence that also carries HyperswapOptions.
		practiceStates("H1-I2", "H2-I2", true, SYNC, "H1-I2", false);
	}
}
