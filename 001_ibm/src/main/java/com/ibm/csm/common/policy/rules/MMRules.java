package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.*;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.common.policy.SequenceOptions;

/**
 * The copy rules of Metro Mirror Failover/Failback sessions.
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
		addSequence(new Sequence("H1", 0, "H2", 1, "MM"));
		setAllowfreeze(true);
		addOption(new FreezePolicyOption(false));
		addOption(new MMFailIfTgtOnlineOption(false));
		addOption(new ResetSecondaryReserveOption(false));
		addOption(new HyperswapOptions(false));
		addOption(new ZOSHardenedFreezeOption(false));
		addOption(new OpenSwapOptions(false, false));
		getSequence("H1-H2").hyperswapable();
		failoverFailbackStates("H1-H2", "MM", SYNC);
	}
}
