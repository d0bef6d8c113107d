package com.ibm.csm.server.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.Pair;
import com.ibm.csm.common.hw.base.svc.PathFlags;
import com.ibm.csm.common.hw.base.svc.SVCPathIdentification;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.rules.FCRules;
import com.ibm.csm.common.policy.rules.MMBasicRules;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.api.HardwareService;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.Subject;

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
	private static SessionMgr mgr;

	@BeforeClass
	public static void startServerWithClusters() throws Exception
	{
		System.setProperty("derby.system.home", Files.createTempDirectory("svcdrivers").toString());
		CSM.getCSM().startup();
		mgr = CSM.getSessionMgr();
		CSMConfiguration.set("svc.polling.consistgrp.interval", "2");
		for (String address : new String[] { "127.0.0.1", "127.0.0.2" })
		{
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
			createSessionWithCopySet("svcfc", new FCRules(), "SVC:VOL:SVC_A:0", "SVC:VOL:SVC_A:1");
			run("svcfc", "Start");
			assertStates("svcfc", "Prepared", "Prepared", false);
			run("svcfc", "Flash");
			assertStates("svcfc", "Target Available", "Target Available", true);
			// the background copy of the group ends, which the copy complete polling sees
			assertStates("svcfc", "Target Available", "Target Available", false);
			return null;
		});
	}

	@Test
	public void metroMirrorSessionIsPreparedThroughItsGroupAndSuspends() throws Exception
	{
		asAdmin(() -> {
			for (String[] path : new String[][] { { "SVC_A", "SVC_B" }, { "SVC_B", "SVC_A" } })
				assertEquals("IWNH1000I", CSM.getSvcHwMgr().pathCommand(new PathFlags(1), new SVCPathIdentification(path[0], path[1])).getMsgKey());
			createSessionWithCopySet("svcmm", new MMBasicRules(), "SVC:VOL:SVC_A:2", "STORWIZEV7000:VOL:SVC_B:2");
			run("svcmm", "Start");
			assertStates("svcmm", "Preparing", "Preparing", true);
			// the group's changes, as the cluster's poller reports them, bring the pairs to their states
			assertStates("svcmm", "Prepared", "Prepared", true);
			run("svcmm", "Suspend");
			assertStates("svcmm", "Suspended", "Suspended", false);
			return null;
		});
	}

	private static void createSessionWithCopySet(String name, CopyRules rules, String... volumes)
	{
		assertTrue(mgr.createSession(name, rules, "").isSuccessful());
		CopySet cs = new CopySet();
		for (String volume : volumes)
			cs.addElement(new Element(volume));
		assertTrue(mgr.createCopyset(name, new CopySet[] { cs }, null).isSuccessful());
		assertEquals("Defined", mgr.getSessionStateMgr(name).getState());
	}

	/** Runs the operation of a command the rules offer in the session's state, as runCommand does. */
	private static void run(String name, String cmd) throws Exception
	{
		StateMgr sm = mgr.getSessionStateMgr(name);
		CopyRules rules = sm.getCopyRules();
		UserCommand offered = rules.getState(sm.getState(), sm.getProductionRole()).getUserCommands().get(cmd);
		assertNotNull(cmd + " is not offered in " + sm.getState(), offered);
		sm.getSessionLock().lockSession();
		OperationResult result;
		try {
			result = mgr.runOperation(sm, rules.getOperation(sm.determineUserCommand(offered).getOperationName()), 0, new Date());
		} finally {
			sm.getSessionLock().unlockSession();
		}
		sm.updateStateMgrInformation(false, true);
		assertFalse(cmd + ": " + Arrays.toString(result.getResultsAsArray()), result.isError());
	}

	/** Waits (bounded) for the session and its pairs to reach the states. */
	private static void assertStates(String name, String sessionState, String pairState, boolean shadowing) throws Exception
	{
		StateMgr sm = mgr.getSessionStateMgr(name);
		String expected = sessionState + " " + pairState + " shadowing=" + shadowing;
		long end = System.currentTimeMillis() + 60000;
		while (!expected.equals(states(sm)) && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertEquals(name, expected, states(sm));
	}

	private static String states(StateMgr sm)
	{
		String seq = sm.getCopyRules().getSequences().keySet().iterator().next();
		Pair pair = mgr.getPairInfo(sm.getSessionName(), seq).getPairs()[0];
		return sm.getState() + " " + pair.getState() + " shadowing=" + pair.isShadowing();
	}

	private static <T> T asAdmin(PrivilegedExceptionAction<T> action) throws Exception
	{
		Subject admin = new Subject();
		admin.getPrincipals().add(new CSMPrincipal("csmadmin"));
		return Subject.doAs(admin, action);
	}
}
