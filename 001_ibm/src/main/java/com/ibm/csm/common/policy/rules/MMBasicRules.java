/*
 * Configures a BaseRules instance for one-way Metro Mirror between H1 and H2, adding freeze,
 * target-online and reserve-reset options. The constructor builds the whole state machine with one
 * continuousStates call and then completeModes.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.MMFailIfTgtOnlineOption;
import com.ibm.csm.common.options.ResetSecondaryReserveOption;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;

/**
 * The copy rules of Metro Mirror Single Direction sessions: H1 copies to H2; a recover makes H2
 * available and the session starts again from H1.
 */
public class MMBasicRules extends BaseRules
{
	private static final long serialVersionUID = 1L;

	public MMBasicRules()
	{
		super("Metro Mirror Single Direction", "MMBasic", "MM", new String[] { "H1", "H2" }, FeatureLicense.FEATURE_BASIC);
		setSupportedHW("ESS", "DS6000", "DS8000", "SVC");
		setCheckCmdClass("DefaultCmdChecker");
		setSessionSites(new SessionSiteRoleMap("Site 1", "H1"), new SessionSiteRoleMap("Site 2", "H2"));
		addSequence(new Sequence("H1", 0, "H2", 1, "MM"));
		setAllowfreeze(true);
		addOption(new FreezePolicyOption(false));
		addOption(new MMFailIfTgtOnlineOption(false));
		addOption(new ResetSecondaryReserveOption(false));
		// There is a single mode, H1, with one synchronous leg. The recover role passed is H1
		// itself and the final argument is null, where MGMRules passes a sequence name.
		continuousStates("H1", "Start", new Leg[] { leg("H1-H2", SYNC) }, new String[] { "H1-H2" }, true, "H1", "Recover", null);
		completeModes(new String[] { "H1-H2" }, "TERMINATE H1");
	}
}
