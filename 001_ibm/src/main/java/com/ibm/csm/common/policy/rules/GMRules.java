/*
 * Defines ESS/DS8000 Global Mirror failover/failback rules with the roles H1, H2 and J2. Three
 * sequences are added: the visible GM master H1-J2, plus the hidden Global Copy leg H1-H2 and
 * FlashCopy leg H2-J2, each related back to the master. Two sets of continuous states are built,
 * one started from H1 and one from H2, and each set is offered as a start from the role of the
 * other direction.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.FlashToJournalAfterRecoverOption;
import com.ibm.csm.common.options.MaxCGDrainTimeOption;
import com.ibm.csm.common.options.RPOOption;
import com.ibm.csm.common.options.RPOSevereLevelThresholdOption;
import com.ibm.csm.common.options.RPOWarningLevelThresholdOption;
import com.ibm.csm.common.options.XDCCoordinationIntervalOption;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;

/**
 * The copy rules of ESS/DS8000 Global Mirror Failover/Failback sessions: H1 copies to H2 by
 * Global Copy and the Global Mirror master forms consistency groups on the journal J2; after a
 * recover H2 copies back to H1 by Global Copy. The master drives its Global Copy and FlashCopy
 * legs (the sequences related to it).
 */
public class GMRules extends BaseRules
{
	private static final long serialVersionUID = 1L;

	public GMRules()
	{
		super("Global Mirror Failover/Failback", "GM", "GM", new String[] { "H1", "H2", "J2" }, FeatureLicense.FEATURE_ADVANCED);
		setSupportedHW("ESS", "DS6000", "DS8000");
		setCheckCmdClass("DefaultCmdChecker");
		setSessionSites(new SessionSiteRoleMap("Site 1", "H1"), new SessionSiteRoleMap("Site 2", "H2", "J2"));
		// These relate calls and those on the next two lines are reciprocal: the master points to
		// each leg by its pair name, and each leg points back to "H1-J2".
		addSequence(new Sequence("H1", 0, "J2", 2, "GM")).job("GM_MASTER_RELATIONSHIP", 1).relate("GM_XD_RELATIONSHIP", "H1-H2").relate("GM_FC_RELATIONSHIP", "H2-J2");
		addSequence(new Sequence("H1", 0, "H2", 1, "GC")).job("GM_XD_RELATIONSHIP", 2).relate("GM_MASTER_RELATIONSHIP", "H1-J2").hidden();
		addSequence(new Sequence("H2", 1, "J2", 2, "FC")).job("GM_FC_RELATIONSHIP", 3).relate("GM_MASTER_RELATIONSHIP", "H1-J2").hidden().ignoreOOS();
		addOption(new RPOOption(0));
		addOption(new MaxCGDrainTimeOption(30));
		addOption(new XDCCoordinationIntervalOption(50));
		addOption(new RPOWarningLevelThresholdOption(0));
		addOption(new RPOSevereLevelThresholdOption(0));
		addOption(new FlashToJournalAfterRecoverOption(false));
		String[] gm = { "H1-J2" }, gc = { "H1-H2" };
		// Both state sets have to be built before the offerStart calls, because each offerStart
		// takes the value returned for the opposite direction.
		String h1 = continuousStates("H1", "Start H1->H2", new Leg[] { leg("H1-J2", ASYNC) }, gm, false, "H2", "Recover", null);
		String h2 = continuousStates("H2", "Start H2->H1", new Leg[] { leg("H1-H2", GC) }, gc, false, "H1", "Recover", null);
		offerStart("H2", "Start H1->H2", h1);
		offerStart("H1", "Start H2->H1", h2);
		// Complete modes are set only for the GM master pair in gm, not for the Global Copy pair
		// in gc.
		completeModes(gm, "TERMINATE H1");
	}
}
