package com.ibm.csm.server.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.Pair;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.rules.FCRules;
import com.ibm.csm.common.policy.rules.MMBasicRules;
import com.ibm.csm.common.policy.rules.SnapshotRules;
import com.ibm.csm.common.results.query.SessionSnapGroupsInfo;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The session jobs on the ESS stand-in. Every session type needs a licence and none is installed:
 * a session type asked for by name is refused; the jobs behind the gate start where the code after
 * it takes the rules object (SessionMgr.createSession with the rules, runOperation with the
 * operation of the command the rules offer), as the user csmadmin.
 */
public class SessionJobsTest
{
	private static SessionMgr mgr;

	@BeforeClass
	public static void startServerWithHmc() throws Exception
	{
		System.setProperty("derby.system.home", Files.createTempDirectory("sessionjobs").toString());
		CSM.getCSM().startup();
		mgr = CSM.getSessionMgr();
		assertEquals("IWNH1000I",
				CSM.getEssHwMgr().addHardwareMapping(new String[] { "127.0.0.1", "admin", "passw0rd", null, null }).getMsgKey());
	}

	@Test
	public void sessionOfALicensedTypeIsRefused() throws Exception
	{
		assertEquals("IWNR1002E", asAdmin(() -> mgr.createSession("refused", "FC", "")).getMsgKey());
		assertNull(mgr.getSessionStateMgr("refused"));
	}

	@Test
	public void flashCopySessionStartsFlashesTerminatesAndIsDeleted() throws Exception
	{
		asAdmin(() -> {
			createSessionWithCopySet("fc", new FCRules(), "DS8000:2107.FA121:VOL:1000", "DS8000:2107.FA121:VOL:1001");
			// the state manager's own gate still holds: it offers no command without a licence
			assertEquals(0, mgr.getAvailableCommands("fc").getAvailCmds().length);
			run("fc", "Start");
			assertStates("fc", "Prepared", "Prepared");
			run("fc", "Flash");
			assertStates("fc", "Target Available", "Target Available");
			run("fc", "Terminate");
			assertStates("fc", "Defined", "Defined");

			BlockingQueue<CSMEvent> events = new LinkedBlockingQueue<CSMEvent>();
			EventService.register(SessionOverviewEvent.class, null, events::add);
			assertTrue(mgr.destroySession("fc").isSuccessful());
			assertNull(mgr.getSessionStateMgr("fc"));
			SessionOverviewEvent event;
			do {
				event = (SessionOverviewEvent) events.poll(10, TimeUnit.SECONDS);
				assertNotNull("no overview event of the deleted session", event);
			} while (!event.isDeleted());
			assertEquals("fc", event.getSessionOverview().getSessionName());
			return null;
		});
	}

	@Test
	public void metroMirrorSessionStartsSuspendsRecoversAndTerminates() throws Exception
	{
		asAdmin(() -> {
			createSessionWithCopySet("mm", new MMBasicRules(), "DS8000:2107.FA121:VOL:1002", "DS8000:2107.FA122:VOL:1002");
			run("mm", "Start");
			assertStates("mm", "Prepared", "Prepared");
			run("mm", "Suspend");
			assertStates("mm", "Suspended", "Suspended");
			run("mm", "Recover");
			assertStates("mm", "Target Available", "Target Available");
			run("mm", "Terminate");
			assertStates("mm", "Defined", "Defined");
			return null;
		});
	}

	@Test
	public void sequenceWithoutDriversHasNoSpecifics() throws Exception
	{
		asAdmin(() -> mgr.createSession("nospecs", new FCRules(), ""));
		assertNull(mgr.getSequenceSpecifics("nospecs", "H1-T1").getSeqSpecifics());
	}

	@Test
	public void snapshotSessionInfoCarriesItsSnapGroups() throws Exception
	{
		asAdmin(() -> mgr.createSession("snap", new SnapshotRules(), ""));
		assertTrue(((SessionSnapGroupsInfo) mgr.getSessionInfo("snap")).getSnapGroups().isEmpty());
	}

	@Test
	public void copyTypesNamedForTheirFamilyRunOnTheFamilysDriver()
	{
		assertTrue(ProcessorHelper.assimilateSequences(new SnapshotRules().getSequences()).isEmpty());
		CopysetCreation creation = new CopysetCreation(null, new Date());
		assertEquals("SVCGM", creation.controlClassOf(new Sequence("H1", 0, "H2", 1, "GMSVC"), "SVC:VOL:C1:1"));
		assertEquals("XIVGM", creation.controlClassOf(new Sequence("H1", 0, "H2", 1, "GMXIV"), "XIV:VOL:MN12345:1234"));
		assertEquals("ESSMM", creation.controlClassOf(new Sequence("H1", 0, "H2", 1, "GC"), "DS8000:2107.FA121:VOL:1000"));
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

	/**
	 * Runs the operation of a command the rules offer in the session's state, as runCommand does
	 * once the command is found available.
	 */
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

	/** Waits (bounded) for the pollers and events to bring the session and its pairs to the states. */
	private static void assertStates(String name, String sessionState, String pairState) throws Exception
	{
		StateMgr sm = mgr.getSessionStateMgr(name);
		String seq = sm.getCopyRules().getSequences().keySet().iterator().next();
		long end = System.currentTimeMillis() + 60000;
		while (!(sessionState.equals(sm.getState()) && pairStates(name, seq).equals("[" + pairState + "]"))
				&& System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertEquals(name, sessionState + " [" + pairState + "]", sm.getState() + " " + pairStates(name, seq));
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
