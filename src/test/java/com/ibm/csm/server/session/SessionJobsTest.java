/*
 * Sets the data exposure interval for Global Mirror to 1 before the server starts, then adds the
 * hardware mapping once. Tests create sessions from rule objects as admin and drive them with run,
 * waiting on states. They cover refusal of a type named as a string, and a FlashCopy lifecycle
 * with its progress and deletion event. They also cover Metro Mirror, a suspend made on the
 * device, and Global Mirror with its master queries and histories. A restart test runs two servers
 * in child JVMs on one database. The last tests check sequence specifics, snap group info and how
 * a copy type picks its control class. All tests share one server, so each session has its own
 * name and volumes.
 */
package com.ibm.csm.server.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ibm.csm.server.session.SessionRunner.*;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResult;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.rules.FCRules;
import com.ibm.csm.common.policy.rules.GMRules;
import com.ibm.csm.common.policy.rules.MMBasicRules;
import com.ibm.csm.common.policy.rules.SnapshotRules;
import com.ibm.csm.common.progress.DataExposure;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.GMESSSequenceSpecifics;
import com.ibm.csm.common.results.query.SessionSnapGroupsInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.hw.ess.db.AsyncMasterQuery;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
	/**
	 * Set once by start in class setup.
	 */
	private static SessionMgr mgr;

	@BeforeClass
	public static void startServerWithHmc() throws Exception
	{
		// Set before start, so the server runs with a 1 second interval from its first GM session
		// on.
		CSMConfiguration.set("hw.ess.gm.dataExposureInterval", "1");
		mgr = start("sessionjobs");
		// The mapping array holds address, user, password and two unset fields.
		assertEquals("IWNH1000I",
				CSM.getEssHwMgr().addHardwareMapping(new String[] { "127.0.0.1", "admin", "passw0rd", null, null }).getMsgKey());
	}

	@Test
	public void sessionOfALicensedTypeIsRefused() throws Exception
	{
		// Asking for the type by the name "FC" returns IWNR1002E, and no state manager is left
		// behind under that name.
		assertEquals("IWNR1002E", asAdmin(() -> mgr.createSession("refused", "FC", "")).getMsgKey());
		assertNull(mgr.getSessionStateMgr("refused"));
	}

	@Test
	public void flashCopySessionStartsFlashesTerminatesAndIsDeleted() throws Exception
	{
		asAdmin(() -> {
			// Source volume 1000 and target volume 1001 are on box FA121.
			createSessionWithCopySet("fc", new FCRules(), "DS8000:2107.FA121:VOL:1000", "DS8000:2107.FA121:VOL:1001");
			// the state manager's own gate still holds: it offers no command without a licence
			assertEquals(0, mgr.getAvailableCommands("fc").getAvailCmds().length);
			run("fc", "Start");
			assertStates("fc", "Prepared", "Prepared");
			run("fc", "Flash");
			assertStates("fc", "Target Available", "Target Available");
			// the progress monitor counts the pair done once the box's background copy has ended
			awaitEquals("fc progress", "100", 60000, () -> {
				// Progress is null until the monitor has measured the sequence, so null keeps
				// awaitEquals waiting for "100".
				Progress progress = mgr.getSequenceInfo("fc", "H1-T1").getProgress();
				return progress == null ? null : String.valueOf(progress.getPercentComplete());
			});
			run("fc", "Terminate");
			assertStates("fc", "Defined", "Defined");

			// The listener is registered just before the delete, and the queue collects every
			// overview event from then on.
			BlockingQueue<CSMEvent> events = new LinkedBlockingQueue<CSMEvent>();
			EventService.register(SessionOverviewEvent.class, null, events::add);
			assertTrue(mgr.destroySession("fc").isSuccessful());
			assertNull(mgr.getSessionStateMgr("fc"));
			SessionOverviewEvent event;
			do {
				// Each poll waits up to 10 seconds; a null fails the test, and events for sessions
				// that were not deleted are skipped.
				event = (SessionOverviewEvent) events.poll(10, TimeUnit.SECONDS);
				assertNotNull("no overview event of the deleted session", event);
			} while (!event.isDeleted());
			// The deleted event has to name this session, not another one deleted meanwhile.
			assertEquals("fc", event.getSessionOverview().getSessionName());
			return null;
		});
	}

	@Test
	public void metroMirrorSessionStartsSuspendsRecoversAndTerminates() throws Exception
	{
		asAdmin(() -> {
			// Volume 1002 on box FA121 mirrors to volume 1002 on box FA122.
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
	public void pairSuspendedOnTheDeviceSuspendsTheSessionAndARequeryShowsIt() throws Exception
	{
		asAdmin(() -> {
			createSessionWithCopySet("mmdev", new MMBasicRules(), "DS8000:2107.FA121:VOL:1005", "DS8000:2107.FA122:VOL:1005");
			run("mmdev", "Start");
			assertStates("mmdev", "Prepared", "Prepared");
			// The command is sent to the hardware manager outside the session, on the session's
			// pair (volume 5 of LSS 0x10 on each box), with PPRCFlags(4). The session then follows
			// to Suspended on its own.
			assertEquals("IWNH1000I", CSM.getEssHwMgr().pprcCommand(new PPRCFlags(4), "2107.FA121", 0x10, 0xFF10, new int[] { 5 },
					"2107.FA122", 0x10, 0xFE10, new int[] { 5 }).getMsgKey());
			assertStates("mmdev", "Suspended", "Suspended");
			// A requery reads the pair from the device and keeps the session Suspended.
			assertTrue(mgr.requeryStates("mmdev").isSuccessful());
			assertEquals("Suspended [Suspended]", states("mmdev"));
			return null;
		});
	}

	@Test
	public void globalMirrorSessionStartsSuspendsAndTerminates() throws Exception
	{
		asAdmin(() -> {
			// Three volumes make the copy set; the sequence H1-J2 used below belongs to this
			// session.
			createSessionWithCopySet("gm", new GMRules(), "DS8000:2107.FA121:VOL:1104", "DS8000:2107.FA122:VOL:1104",
					"DS8000:2107.FA122:VOL:1105");
			run("gm", "Start H1->H2");
			awaitEquals("gm", "Prepared", 60000, () -> mgr.getSessionStateMgr("gm").getState());
			// 1 is the running state of the master.
			assertEquals("the master as queryAsyncPPRCStatus reports it runs", 1, masterState());
			// a refresh of the states queries the master again, until it has formed a consistency group
			awaitEquals("gm", "true", 30000, () -> {
				// Each attempt requeries first, so the master is queried again, then checks for a
				// formation time above 0, for up to 30 seconds.
				mgr.requeryStates("gm");
				return String.valueOf(masterStatus().getFormationTimeForLastSuccessfulCG() > 0);
			});
			// the progress of the GM role pair records the RPO row (with the exposure since that group) and the out of sync tracks of the LSS
			mgr.getSessionStateMgr("gm").getProgressCalculator("H1-J2").calculateProgress();
			// Any RPO row with an exposure of 0 ms or more passes.
			assertTrue(mgr.getRPOHistory("gm", "H1-J2", null, null).getLines().stream()
					.anyMatch(row -> ((Number) row.get("Data Exposure (milliseconds)")).longValue() >= 0));
			Map<String, Object> lss = mgr.getLSSOOSHistory("gm", "H1-J2", null, null).getLines().get(0);
			// LSS 17 is the decimal form of hex 11, the LSS of volume 1104, on box FA121.
			assertEquals("2107.FA121 17", lss.get("Storage System") + " " + lss.get("LSS"));
			run("gm", "Suspend");
			awaitEquals("gm", "Suspended", 60000, () -> mgr.getSessionStateMgr("gm").getState());
			// 2 is the paused state of the master after Suspend.
			assertEquals("the master as queryAsyncPPRCStatus reports it is paused", 2, masterState());
			// Start from Suspended brings the session back to Prepared.
			run("gm", "Start H1->H2");
			awaitEquals("gm", "Prepared", 60000, () -> mgr.getSessionStateMgr("gm").getState());
			run("gm", "Terminate");
			awaitEquals("gm", "Defined", 60000, () -> mgr.getSessionStateMgr("gm").getState());
			return null;
		});
	}

	@Test
	public void globalMirrorSessionLeftAloneFollowsItsMasterEachInterval() throws Exception
	{
		asAdmin(() -> {
			createSessionWithCopySet("gmleft", new GMRules(), "DS8000:2107.FA121:VOL:1106", "DS8000:2107.FA122:VOL:1106",
					"DS8000:2107.FA122:VOL:1107");
			run("gmleft", "Start H1->H2");
			// the monitor queries the running master each interval (1 s here) and the sequence follows it
			awaitEquals("gmleft", "[Prepared=1] true", 60000, () -> {
				SequenceInfo info = mgr.getSessionStateMgr("gmleft").getSequenceInfo("H1-J2");
				return Arrays.toString(info.getPairStateCount()) + " " + (info.getProgress() instanceof DataExposure);
			});
			// The row counts are read after the first query and then must both grow without any
			// requery, which shows the monitor keeps querying each interval.
			int rpo = mgr.getRPOHistory("gmleft", "H1-J2", null, null).getLines().size();
			int lss = mgr.getLSSOOSHistory("gmleft", "H1-J2", null, null).getLines().size();
			awaitEquals("gmleft", "true true", 30000, () -> (mgr.getRPOHistory("gmleft", "H1-J2", null, null).getLines().size() > rpo)
					+ " " + (mgr.getLSSOOSHistory("gmleft", "H1-J2", null, null).getLines().size() > lss));
			run("gmleft", "Terminate");
			awaitEquals("gmleft", "Defined", 60000, () -> mgr.getSessionStateMgr("gmleft").getState());
			// Terminate leaves no master query marked running.
			assertEquals("no master is queried any more", 0, AsyncMasterQuery.getAllMasterQueriesWithIsRunning(true).length);
			return null;
		});
	}

	/**
	 * The 300 second limit covers two child JVMs, each allowed 2 minutes.
	 */
	@Test(timeout = 300000)
	public void sessionsWithCopySetsComeBackAfterTheServerIsStoppedAndStartedAgain() throws Exception
	{
		String database = Files.createTempDirectory("restart").toString();
		// Both runs must print the same three lines, so sessions and their descriptions made in
		// the first run are read back unchanged by the second.
		String sessions = "session fc Defined [Defined, Defined]\nsession mm Defined [Defined, Defined]\nsession fc described as nightly copy\n";
		assertEquals(sessions, serverOfItsOwnJvm(database, "first"));
		assertEquals(sessions, serverOfItsOwnJvm(database, "again"));
	}

	@Test
	public void sequenceWithoutDriversHasNoSpecifics() throws Exception
	{
		// Made with no copy sets; the sequence answers null specifics.
		asAdmin(() -> mgr.createSession("nospecs", new FCRules(), ""));
		assertNull(mgr.getSequenceSpecifics("nospecs", "H1-T1").getSeqSpecifics());
	}

	@Test
	public void snapshotSessionInfoCarriesItsSnapGroups() throws Exception
	{
		asAdmin(() -> mgr.createSession("snap", new SnapshotRules(), ""));
		// The info of a snapshot session casts to SessionSnapGroupsInfo, and its list is empty
		// while it has no copy sets.
		assertTrue(((SessionSnapGroupsInfo) mgr.getSessionInfo("snap")).getSnapGroups().isEmpty());
	}

	@Test
	public void copyTypesNamedForTheirFamilyRunOnTheFamilysDriver()
	{
		// The snapshot rules' sequences give an empty result from assimilateSequences.
		assertTrue(ProcessorHelper.assimilateSequences(new SnapshotRules().getSequences()).isEmpty());
		CopysetCreation creation = new CopysetCreation(null, new Date());
		// The class comes from the sequence's copy type and the family of the volume ID. "GMSVC"
		// on an SVC volume gives "SVCGM", "GMXIV" on an XIV volume gives "XIVGM", and "GC" on a
		// DS8000 volume gives "ESSMM".
		assertEquals("SVCGM", creation.controlClassOf(new Sequence("H1", 0, "H2", 1, "GMSVC"), "SVC:VOL:C1:1"));
		assertEquals("XIVGM", creation.controlClassOf(new Sequence("H1", 0, "H2", 1, "GMXIV"), "XIV:VOL:MN12345:1234"));
		assertEquals("ESSMM", creation.controlClassOf(new Sequence("H1", 0, "H2", 1, "GC"), "DS8000:2107.FA121:VOL:1000"));
	}

	/** Runs SessionRunner.main in a JVM of its own on the database folder and answers the sessions it printed. */
	private static String serverOfItsOwnJvm(String database, String start) throws Exception
	{
		// Starts the same java binary with this test's classpath, passing the database folder and
		// start word to SessionRunner.main, with error output merged into standard output.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				SessionRunner.class.getName(), database, start).redirectErrorStream(true).start();
		StringBuilder sessions = new StringBuilder();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
			// Only lines starting "session " are kept, each ending in a newline; the loop ends
			// when the child closes its output.
			for (String line; (line = out.readLine()) != null;)
				if (line.startsWith("session "))
					sessions.append(line).append('\n');
		}
		// Fails unless the child has exited within 2 minutes; its exit code is not checked.
		assertTrue(server.waitFor(2, TimeUnit.MINUTES));
		return sessions.toString();
	}

	/** The state of the Global Mirror master in the GM sequence specifics, from the driver's last master query (1 running, 2 paused). */
	private static int masterState()
	{
		return masterStatus().getAsyncPPRCState();
	}

	private static QueryAsyncMasterStatusResult masterStatus()
	{
		// Always reads the session "gm", sequence H1-J2 and its first specifics entry, so it only
		// serves the GM test while that session exists.
		return ((GMESSSequenceSpecifics) mgr.getSequenceSpecifics("gm", "H1-J2").getSeqSpecifics()[0]).getGMSpecifics();
	}

	private static void assertStates(String name, String sessionState, String pairState) throws Exception
	{
		// Waits up to 60 seconds for, for example, "Prepared [Prepared]".
		awaitEquals(name, sessionState + " [" + pairState + "]", 60000, () -> states(name));
	}
}
