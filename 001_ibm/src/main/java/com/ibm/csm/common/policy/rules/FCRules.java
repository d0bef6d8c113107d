/*
 * Defines a single-site FlashCopy session that copies H1 to T1, with ESS, DS6000, DS8000 and SVC
 * listed as supported hardware. The constructor sets the roles, one FC sequence and the ESS
 * FlashCopy options, and then flashCopyStates builds the states from H1 over the H1-T1 pair.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.ESSFCOptions;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;

/**
 * The copy rules of FlashCopy sessions: Start prepares the copy, Flash makes the targets
 * available, Initiate Background Copy copies the rest of a no copy flash (ESS/DS8000), Restore
 * copies a persistent target back (ESS/DS8000), Terminate withdraws.
 */
public class FCRules extends BaseRules
{
	private static final long serialVersionUID = 1L;

	public FCRules()
	{
		super("FlashCopy", "FC", "FC", new String[] { "H1", "T1" }, FeatureLicense.FEATURE_BASIC);
		setSupportedHW("ESS", "DS6000", "DS8000", "SVC");
		setCheckCmdClass("DefaultCmdChecker");
		setSessionSites(new SessionSiteRoleMap("Site 1", "H1", "T1"));
		// The 0 and 1 are the indexes of H1 and T1 in the roles array passed to super.
		addSequence(new Sequence("H1", 0, "T1", 1, "FC"));
		addOption(new ESSFCOptions());
		flashCopyStates("H1", "H1-T1");
	}
}
