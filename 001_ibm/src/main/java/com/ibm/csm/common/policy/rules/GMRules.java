package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.*;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.common.policy.SequenceOptions;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;

/**
 * The copy rules of Global Mirror Failover/Failback sessions.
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
		addSequence(new Sequence("H1", 0, "J2", 2, "GM")).job("GM_MASTER_RELATIONSHIP", 1).relate("GM_XD_RELATIONSHIP", "H1-H2").relate("GM_FC_RELATIONSHIP", "H2-J2");
		addSequence(new Sequence("H1", 0, "H2", 1, "GC")).job("GM_XD_RELATIONSHIP", 2).relate("GM_MASTER_RELATIONSHIP", "H1-J2").hidden();
		addSequence(new Sequence("H2", 1, "J2", 2, "FC")).job("GM_FC_RELATIONSHIP", 3).relate("GM_MASTER_RELATIONSHIP", "H1-J2").hidden().ignoreOOS();
		addOption(new RPOOption(0));
		addOption(new MaxCGDrainTimeOption(30));
		addOption(new XDCCoordinationIntervalOption(50));
		addOption(new RPOWarningLevelThresholdOption(0));
		addOption(new RPOSevereLevelThresholdOption(0));
		addOption(new FlashToJournalAfterRecoverOption(false));
		continuousStates("H1", new String[] { "H1-J2" }, "H2", true, "GM", ASYNC);
		continuousStates("H2", new String[] { "H1-H2" }, "H1", true, "GC", ContinuousCmdOption.EXTENDED_DISTANCE);
	}
}
