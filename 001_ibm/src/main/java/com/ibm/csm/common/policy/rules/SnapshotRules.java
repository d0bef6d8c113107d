package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.*;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.common.policy.SequenceOptions;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.UserCommand;

/**
 * The copy rules of Snapshot sessions.
 */
public class SnapshotRules extends BaseRules
{
	private static final long serialVersionUID = 1L;

	public SnapshotRules()
	{
		super("Snapshot", "Snapshot", "SNAPSHOT", new String[] { "H1" }, FeatureLicense.FEATURE_BASIC);
		setSupportedHW("XIV");
		setCheckCmdClass("SnapshotCmdChecker");
		setSessionSites(new SessionSiteRoleMap("Site 1", "H1"));
		addSequence(new Sequence("H1", 0, "S1", 0, "Snap"));
		op("Create Snapshot", "snap", TARGET_AVAILABLE, new String[] { "H1-S1" });
		addState("H1", new State(DEFINED, "No snapshot group exists", "H1-S1")).add(new UserCommand("Create Snapshot", "Create Snapshot").notIfNoCopysets());
		addState("H1", new State(TARGET_AVAILABLE, "Snapshot groups exist", "H1-S1")).add(new UserCommand("Create Snapshot", "Create Snapshot"));
	}
}
