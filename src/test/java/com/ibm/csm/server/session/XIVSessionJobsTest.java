package com.ibm.csm.server.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.Pair;
import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.rules.MMXIVRules;
import com.ibm.csm.common.policy.rules.SnapshotRules;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SessionSnapGroupsInfo;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.api.HardwareService;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.security.auth.Subject;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XIV session jobs on the system stand-ins xiv_a and xiv_b, from behind the licence gate as
 * SessionJobsTest runs them: the session is created with its rules object and the operation of a
 * command the rules offer runs under the session lock, as the user csmadmin.
 */
public class XIVSessionJobsTest
{
	private static SessionMgr mgr;

	@BeforeClass
	public static void startServerWithSystems() throws Exception
	{
		System.setProperty("derby.system.home", Files.createTempDirectory("xivsessionjobs").toString());
		CSM.getCSM().startup();
		mgr = CSM.getSessionMgr();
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
			createSessionWithCopySet("mmxiv", new MMXIVRules(), "XIV:VOL:1300101:1", "XIV:VOL:1300102:1");
			run("mmxiv", "Start H1->H2");
			assertStates("mmxiv", "Prepared", "Prepared");
			run("mmxiv", "Suspend");
			assertStates("mmxiv", "Suspended", "Suspended");
			run("mmxiv", "Terminate");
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
			waitFor("snap group", () -> snapGroups("snapxiv").size() == 1);
			assertEquals("Target Available", mgr.getSessionStateMgr("snapxiv").getState());
			String group = snapGroups("snapxiv").get(0).getName();
			RMCmdResult deleted = mgr.runSnapGroupCommand(new SnapGroupCommandContext("snapxiv", "Delete", new String[] { group }, null));
			assertFalse(deleted.toString(), deleted.isError());
			waitFor("Defined session", () -> snapGroups("snapxiv").isEmpty() && "Defined".equals(mgr.getSessionStateMgr("snapxiv").getState()));
			return null;
		});
	}

	private static List<XIVSnapGroup> snapGroups(String name)
	{
		return ((SessionSnapGroupsInfo) mgr.getSessionInfo(name)).getSnapGroups();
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

	/** Runs the operation of a command the rules offer, as runCommand does once it is available. */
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

	private static void assertStates(String name, String sessionState, String pairState) throws Exception
	{
		StateMgr sm = mgr.getSessionStateMgr(name);
		String seq = sm.getCopyRules().getSequences().keySet().iterator().next();
		String expected = sessionState + " [" + pairState + "]";
		waitFor(expected, () -> expected.equals(sm.getState() + " " + pairStates(name, seq)));
		assertEquals(name, expected, sm.getState() + " " + pairStates(name, seq));
	}

	/** Waits (bounded) for the pollers and events to make the condition true. */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end;)
			Thread.sleep(200);
		assertTrue("no " + what, condition.getAsBoolean());
	}

	private static String pairStates(String name, String seq)
	{
		Pair[] pairs = mgr.getPairInfo(name, seq).getPairs();
		String[] states = new String[pairs.length];
		for (int i = 0; i < pairs.length; i++)
			states[i] = pairs[i].getState();
		return Arrays.toString(states);
	}

	private static <T> T asAdmin(PrivilegedExceptionAction<T> action) throws Exception
	{
		Subject admin = new Subject();
		admin.getPrincipals().add(new CSMPrincipal("csmadmin"));
		return Subject.doAs(admin, action);
	}
}
