/*
 * Class setup starts the server, sets the consistency group polling interval to 2 seconds and adds
 * two clusters through the REST hardware service. It then waits up to 30 seconds for a volume of
 * each in the catalog. A Metro Mirror session on SVC_A:2 and SVC_B:2 depends on the volumes of
 * both clusters. The tests drive copy sessions as admin and wait on one rendered text: the session
 * state, the first pair's state and its shadowing flag. A further test breaks and restores contact
 * with one cluster by changing its stored password.
 */
package com.ibm.csm.server.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ibm.csm.server.session.SessionRunner.*;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.hw.base.svc.PathFlags;
import com.ibm.csm.common.hw.base.svc.SVCPathIdentification;
import com.ibm.csm.common.policy.rules.FCRules;
import com.ibm.csm.common.policy.rules.MMBasicRules;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.api.HardwareService;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SVC session drivers' jobs on the cluster stand-ins svc_a (127.0.0.1) and svc_b (127.0.0.2),
 * whose consistency group pollers run every 2 seconds. Session types need a licence and none is
 * installed: the jobs start behind the gate, where the code after it takes the rules object
 * (SessionMgr.createSession with the rules, runOperation with the operation of the command the
 * rules offer), as the user csmadmin.
 */
public class SVCDriversTest
{
	/**
	 * Set by start and shared by the tests and the helpers.
	 */
	private static SessionMgr mgr;

	@BeforeClass
	public static void startServerWithClusters() throws Exception
	{
		mgr = start("svcdrivers");
		CSMConfiguration.set("svc.polling.consistgrp.interval", "2");
		for (String address : new String[] { "127.0.0.1", "127.0.0.2" })
		{
			// The result text must contain IWNH1000I; assertTrue prints the whole text otherwise.
			String result = new HardwareService().addHardwareMapping("SVC", address, null, "admin", "passw0rd", null, null, null, null);
			assertTrue(result, result.contains("IWNH1000I"));
		}
		// the clusters' volumes reach the element catalog
		for (long end = System.currentTimeMillis() + 30000; (ECDBCmdHandler.findElementByElementID("SVC:VOL:SVC_A:2") == null
				|| ECDBCmdHandler.findElementByElementID("STORWIZEV7000:VOL:SVC_B:2") == null) && System.currentTimeMillis() < end;)
			Thread.sleep(200);
	}

	@Test
	public void flashCopySessionFlashesThroughItsGroupAndCompletesItsCopy() throws Exception
	{
		asAdmin(() -> {
			// Source volume 0 and target volume 1 are both on SVC_A.
			createSessionWithCopySet("svcfc", new FCRules(), "SVC:VOL:SVC_A:0", "SVC:VOL:SVC_A:1");
			run("svcfc", "Start");
			// Shadowing is false while Prepared, true right after Flash, and false again once the
			// background copy of the group has ended.
			assertStates("svcfc", "Prepared", "Prepared", false);
			run("svcfc", "Flash");
			assertStates("svcfc", "Target Available", "Target Available", true);
			// the background copy of the group ends, which the copy complete polling sees
			assertStates("svcfc", "Target Available", "Target Available", false);
			return null;
		});
		// a server start finds the driver's cluster up and does not wait out the 60 s for it
		long start = System.currentTimeMillis();
		// Called again on the running server; the whole call must come back in under 30 seconds.
		mgr.initializeDrivers();
		assertTrue(System.currentTimeMillis() - start < 30000);
	}

	@Test
	public void metroMirrorSessionIsPreparedThroughItsGroupSuspendsAndRecovers() throws Exception
	{
		asAdmin(() -> {
			// Paths are made in both directions before the session exists; PathFlags(1) is passed
			// as it stands.
			for (String[] path : new String[][] { { "SVC_A", "SVC_B" }, { "SVC_B", "SVC_A" } })
				assertEquals("IWNH1000I", CSM.getSvcHwMgr().pathCommand(new PathFlags(1), new SVCPathIdentification(path[0], path[1])).getMsgKey());
			createSessionWithCopySet("svcmm", new MMBasicRules(), "SVC:VOL:SVC_A:2", "STORWIZEV7000:VOL:SVC_B:2");
			run("svcmm", "Start");
			// The pair shadows from Preparing on, and the poller's group changes carry it on to
			// Prepared.
			assertStates("svcmm", "Preparing", "Preparing", true);
			// the group's changes, as the cluster's poller reports them, bring the pairs to their states
			assertStates("svcmm", "Prepared", "Prepared", true);
			run("svcmm", "Suspend");
			assertStates("svcmm", "Suspended", "Suspended", false);
			// the targets become writable (idling) and stay so when the hardware is queried; a start
			// from there copies from the master again
			run("svcmm", "Recover");
			assertStates("svcmm", "Target Available", "Target Available", false);
			// After a requery from the hardware the recovered pair still reads Target Available
			// and is not shadowing.
			mgr.requeryStates("svcmm");
			assertEquals("Target Available Target Available shadowing=false", states(mgr.getSessionStateMgr("svcmm")));
			run("svcmm", "Start");
			// the restart may leave the group in the state the poller last saw: a refresh of the
			// states (as the GUI offers) reads it from the hardware
			mgr.requeryStates("svcmm");
			assertStates("svcmm", "Prepared", "Prepared", true);
			return null;
		});
	}

	/**
	 * A cluster the server no longer reaches (its log on fails after its password was changed) is
	 * listed on the sessions with its volumes, and leaves the list when the password is put back.
	 */
	@Test
	public void clusterOutOfContactIsListedOnItsSessionUntilContactComesBack() throws Exception
	{
		asAdmin(() -> {
			// The session exists before the password change, so its state manager can report the
			// lost cluster.
			createSessionWithCopySet("svclost", new MMBasicRules(), "SVC:VOL:SVC_A:3", "STORWIZEV7000:VOL:SVC_B:3");
			return null;
		});
		StateMgr sm = mgr.getSessionStateMgr("svclost");
		// A wrong stored password makes the log on to the second cluster fail, and the finally
		// block puts the right one back even when the wait fails, so later tests on the shared
		// server keep contact.
		CSM.getSvcHwMgr().updateHardwareMapping(new String[] { "127.0.0.2", "admin", "changed" });
		try {
			// The disconnected list names the second cluster by its cluster ID.
			awaitEquals("svclost", "[STORWIZEV7000:CLUSTER:SVC_B]", 30000, () -> sm.getDisconnectedBoxes().toString());
		} finally {
			CSM.getSvcHwMgr().updateHardwareMapping(new String[] { "127.0.0.2", "admin", "passw0rd" });
		}
		// Contact comes back once the password is restored; the list must empty within 30 seconds.
		awaitEquals("svclost", "[]", 30000, () -> sm.getDisconnectedBoxes().toString());
	}

	/** Waits (bounded) for the session and its pairs to reach the states. */
	private static void assertStates(String name, String sessionState, String pairState, boolean shadowing) throws Exception
	{
		// Waits up to 60 seconds for the text that states renders.
		StateMgr sm = mgr.getSessionStateMgr(name);
		awaitEquals(name, sessionState + " " + pairState + " shadowing=" + shadowing, 60000, () -> states(sm));
	}

	private static String states(StateMgr sm)
	{
		// Takes the first key the sequence map yields, and then only the first pair of that
		// sequence, so it fits sessions with a single sequence and one copy set.
		String seq = sm.getCopyRules().getSequences().keySet().iterator().next();
		Pair pair = mgr.getPairInfo(sm.getSessionName(), seq).getPairs()[0];
		// Renders, for example, "Prepared Prepared shadowing=false".
		return sm.getState() + " " + pair.getState() + " shadowing=" + pair.isShadowing();
	}
}
