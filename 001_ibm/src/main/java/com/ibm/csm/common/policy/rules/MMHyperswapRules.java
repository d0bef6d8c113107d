package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.*;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.common.policy.SequenceOptions;

/**
 * The copy rules of Basic HyperSwap sessions.
 */
public class MMHyperswapRules extends BaseRules
{
	private static final long serialVersionUID = 1L;

	public MMHyperswapRules()
	{
		super("Basic HyperSwap", "MMHyperswap", "HSIB", new String[] { "H1", "H2" }, FeatureLicense.FEATURE_HYPERSWAP);
		setSupportedHW("ESS", "DS6000", "DS8000");
		setCheckCmdClass("HSIBCmdChecker");
		setSessionSites(new SessionSiteRoleMap("Site 1", "H1"), new SessionSiteRoleMap("Site 2", "H2"));
		addSequence(new Sequence("H1", 0, "H2", 1, "MM"));
		setAllowfreeze(true);
		addOption(new FreezePolicyOption(false));
		addOption(new MMFailIfTgtOnlineOption(false));
		addOption(new ResetSecondaryReserveOption(false));
		addOption(new MMHyperswapOptions());
		getSequence("H1-H2").hyperswapable();
		failoverFailbackStates("H1-H2", "MM", SYNC);
	}
}
