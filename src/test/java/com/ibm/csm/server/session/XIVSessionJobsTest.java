/*
 * Takes a Metro Mirror session and a snapshot session on two registered XIV systems through their
 * commands, using SessionRunner. After each command it polls until the server's asynchronous state
 * updates arrive. Setup starts a server on a fresh database and registers both systems. Each test
 * uses its own session name on the shared session manager.
 */
package com.ibm.csm.server.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ibm.csm.server.session.SessionRunner.*;

import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.policy.rules.MMXIVRules;
import com.ibm.csm.common.policy.rules.SnapshotRules;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SessionSnapGroupsInfo;
import com.ibm.csm.server.api.HardwareService;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XIV session jobs on the system stand-ins xiv_a and xiv_b, from behind the licence gate
 * (SessionRunner).
 */
public class XIVSessionJobsTest
{
	private static SessionMgr mgr;

	/**
	 * The mirror's events bring a started pair to Prepared, but the pair listener drops the events
	 * that come while the session has left Defined and its status is not yet set after the command;
	 * then the XIV remote pair poll (every 60 s by default) reports the pair. The wait covers two polls.
	 */
	private static final long PREPARED_WAIT = 2 * 60000;

	@BeforeClass
	public static void startServerWithSystems() throws Exception
	{
		mgr = start("xivsessionjobs");
		for (String address : new String[] { "127.0.0.1", "127.0.0.2" })
		{
			String result = new HardwareService().addHardwareMapping("XIV", address, null, "admin", "adminadmin", null, null, null, null);
			assertTrue(result, result.contains("IWNH1000I"));
		}
	}

	@Test
	public void metroMirrorXIVSessionStartsSuspendsAndTerminates() throws Exception
	{
		asAdmin(() -> {
			// Uses volume 1 on each of the two serials, 1300101 and 1300102.
			createSessionWithCopySet("mmxiv", new MMXIVRules(), "XIV:VOL:1300101:1", "XIV:VOL:1300102:1");
			run("mmxiv", "Start H1->H2");
			// Waits for PREPARED_WAIT rather than the usual 30 s, because Prepared may only arrive
			// with a later pair poll.
			awaitEquals("mmxiv", "Prepared [Prepared]", PREPARED_WAIT, () -> states("mmxiv"));
			run("mmxiv", "Suspend");
			assertStates("mmxiv", "Suspended", "Suspended");
			// the state check that a requery runs reads the states from the systems
			for (DriverLocal driver : Repository.driver.findDriverLocalsBySession("mmxiv"))
				driver.getCgInfo().stateCheck();
			// The states must still read Suspended after the state check, which shows that the
			// recorded states agree with what the systems report.
			assertEquals("Suspended [Suspended]", states("mmxiv"));
			run("mmxiv", "Terminate");
			// Terminate must bring both the session and its pair back to Defined, the state they
			// had after creation.
			assertStates("mmxiv", "Defined", "Defined");
			return null;
		});
	}

	@Test
	public void snapshotSessionCreatesASnapGroupAndIsDefinedOnceItIsDeleted() throws Exception
	{
		asAdmin(() -> {
			createSessionWithCopySet("snapxiv", new SnapshotRules(), "XIV:VOL:1300101:3");
			run("snapxiv", "Create Snapshot");
			// The snap group count comes from the session info and is polled, because the group
			// appears after the command returns.
			awaitEquals("snap groups", "1", 30000, () -> "" + snapGroups("snapxiv").size());
			// Read only once the group exists; the session is expected to be in Target Available
			// then.
			assertEquals("Target Available", mgr.getSessionStateMgr("snapxiv").getState());
			String group = snapGroups("snapxiv").get(0).getName();
			// The first group is deleted through the snap group command path rather than through
			// run; the null argument is passed as it stands.
			RMCmdResult deleted = mgr.runSnapGroupCommand(new SnapGroupCommandContext("snapxiv", "Delete", new String[] { group }, null));
			assertFalse(deleted.toString(), deleted.isError());
			// Count and state are joined into one string so a single poll waits for both, for
			// example "0 Defined" once no group is left and the session is back in Defined.
			awaitEquals("snap groups and state", "0 Defined", 30000,
					() -> snapGroups("snapxiv").size() + " " + mgr.getSessionStateMgr("snapxiv").getState());
			return null;
		});
	}

	private static List<XIVSnapGroup> snapGroups(String name)
	{
		// The cast expects the info of the snapshot session used here to be a
		// SessionSnapGroupsInfo.
		return ((SessionSnapGroupsInfo) mgr.getSessionInfo(name)).getSnapGroups();
	}

	private static void assertStates(String name, String sessionState, String pairState) throws Exception
	{
		// For example, ("mmxiv", "Suspended", "Suspended") waits up to 30 s for "Suspended
		// [Suspended]"; the string only matches a session with exactly one pair in its first
		// sequence.
		awaitEquals(name, sessionState + " [" + pairState + "]", 30000, () -> states(name));
	}
}
