/*
 * Configures a BaseRules instance for XIV snapshots with the single role H1 and one H1-S1 Snap
 * sequence. It defines create-snapshot and restore ops and offers them from two states, Defined
 * and Target Available.
 */
package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.common.policy.State;

/**
 * The copy rules of XIV Snapshot sessions: Create Snapshot makes a snapshot group of the
 * consistency group, Restore copies a snapshot group back to the volumes; the snapshot groups
 * themselves are handled by the snapshot group commands (SnapSessionStateMgr).
 */
public class SnapshotRules extends BaseRules
{
	private static final long serialVersionUID = 1L;

	public SnapshotRules()
	{
		super("Snapshot", "Snapshot", "Snap", new String[] { "H1" }, FeatureLicense.FEATURE_BASIC);
		setSupportedHW("XIV");
		setCheckCmdClass("SnapshotCmdChecker");
		setSessionSites(new SessionSiteRoleMap("Site 1", "H1"));
		addSequence(new Sequence("H1", 0, "S1", 0, "Snap"));
		// Creating a snapshot is paired with TARGET_AVAILABLE, so the create offer below appears
		// again from that state.
		op("CREATE SNAPSHOT", TARGET_AVAILABLE, run("snap", "H1-S1"));
		op("RESTORE", null, run("restore", "H1-S1"));
		State defined = state("H1", DEFINED, "H1-S1");
		// Create Snapshot is not offered from Defined under the notIfNoCopysets condition.
		offer(defined, "Create Snapshot", "CREATE SNAPSHOT").notIfNoCopysets();
		State available = state("H1", TARGET_AVAILABLE, "H1-S1");
		offer(available, "Create Snapshot", "CREATE SNAPSHOT");
		// Restore is offered only from Target Available, and only under the IF_RECOVERABLE
		// condition.
		offer(available, "Restore", "RESTORE", IF_RECOVERABLE);
	}
}
