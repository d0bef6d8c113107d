/*
 * Configures a BaseRules instance for Metro Mirror failover and failback on H1-H2, with options
 * for freeze, z/OS HyperSwap and Open HyperSwap. failoverFailback and enableCopyStates build the
 * standard states. Three further ops have no offered label here: two swap recovers and a freeze.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.MMFailIfTgtOnlineOption;
import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.options.ResetSecondaryReserveOption;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.CommandAction;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;

/**
 * The copy rules of Metro Mirror Failover/Failback sessions, which z/OS HyperSwap or Open
 * HyperSwap can manage: the swap operations of Open HyperSwap (see
 * com.ibm.csm.server.openswap.ops) recover or freeze the role pair.
 */
public class MMRules extends BaseRules
{
	private static final long serialVersionUID = 1L;

	public MMRules()
	{
		super("Metro Mirror Failover/Failback", "MM", "MM", new String[] { "H1", "H2" }, FeatureLicense.FEATURE_ADVANCED);
		setSupportedHW("ESS", "DS6000", "DS8000", "SVC");
		setCheckCmdClass("DefaultCmdChecker");
		setSessionSites(new SessionSiteRoleMap("Site 1", "H1"), new SessionSiteRoleMap("Site 2", "H2"));
		addSequence(new Sequence("H1", 0, "H2", 1, "MM")).hyperswapable();
		setAllowfreeze(true);
		addOption(new FreezePolicyOption(false));
		addOption(new MMFailIfTgtOnlineOption(false));
		addOption(new ResetSecondaryReserveOption(false));
		addOption(new HyperswapOptions(false));
		addOption(new ZOSHardenedFreezeOption(false));
		addOption(new OpenSwapOptions(false, false));
		// The final H1-H2 argument marks the sequence with HyperSwap handling; the XIV form passes
		// null instead.
		failoverFailback("H1-H2", true, SYNC, "H1-H2");
		enableCopyStates("H1-H2", true);
		// SWAP_RECOVER is paired with role H2 and SWAP_RECOVER_H2 with role H1. Both run recover
		// on H1-H2 in the RECOVERING state.
		op("SWAP_RECOVER", RECOVERING, run("recover", "H1-H2"), role("H2"));
		op("SWAP_RECOVER_H2", RECOVERING, run("recover", "H1-H2"), role("H1"));
		// The freeze step runs first. The thaw is passed through runIf with the freeze policy
		// option's name and false, so whether it runs depends on that option.
		op("FREEZE_OP", SUSPENDING, step("FREEZE_WITH_TPCR_STEP", new CommandAction("freeze", "H1-H2")),
				runIf(FreezePolicyOption.NAME, false, "thaw", "H1-H2"));
	}
}
