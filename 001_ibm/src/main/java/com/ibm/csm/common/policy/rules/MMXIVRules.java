/*
 * Configures a BaseRules instance for XIV Metro Mirror failover and failback between H1 and H2. It
 * has freeze, target-online and reserve-reset options but no HyperSwap setup.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.MMFailIfTgtOnlineOption;
import com.ibm.csm.common.options.ResetSecondaryReserveOption;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;

/**
 * The copy rules of XIV Metro Mirror Failover/Failback sessions.
 */
public class MMXIVRules extends BaseRules
{
	private static final long serialVersionUID = 1L;

	public MMXIVRules()
	{
		super("Metro Mirror Failover/Failback XIV", "MMXIV", "MM", new String[] { "H1", "H2" }, FeatureLicense.FEATURE_ADVANCED);
		setSupportedHW("XIV");
		setCheckCmdClass("DefaultCmdChecker");
		setSessionSites(new SessionSiteRoleMap("Site 1", "H1"), new SessionSiteRoleMap("Site 2", "H2"));
		addSequence(new Sequence("H1", 0, "H2", 1, "MM"));
		setAllowfreeze(true);
		addOption(new FreezePolicyOption(false));
		addOption(new MMFailIfTgtOnlineOption(false));
		addOption(new ResetSecondaryReserveOption(false));
		// Null as the last argument means no sequence is named for HyperSwap handling, unlike
		// MMRules.
		failoverFailback("H1-H2", true, SYNC, null);
	}
}
