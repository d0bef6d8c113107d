/*
 * Drives the REST service objects against one server started once for the class. Setup registers
 * an ESS, an SVC and two XIV systems through HardwareService, then waits up to 30 s for their
 * volumes to reach the element catalog. Each test creates its own sessions as csmadmin through
 * SessionRunner and checks the JSON strings the services return. The server, the session manager
 * and the services are shared and nothing is deleted, so session names must stay distinct across
 * tests. The catalog wait is not asserted; if it runs out, later tests fail on their own checks.
 */
package com.ibm.csm.server.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ibm.csm.server.session.SessionRunner.*;

import com.ibm.csm.common.policy.rules.FCRules;
import com.ibm.csm.common.policy.rules.GMRules;
import com.ibm.csm.common.policy.rules.MMBasicRules;
import com.ibm.csm.common.policy.rules.MMXIVRules;
import com.ibm.csm.common.policy.rules.SnapshotRules;
import com.ibm.csm.server.api.HardwareService;
import com.ibm.csm.server.api.SessionService;
import com.ibm.csm.server.api.SystemService;
import com.ibm.csm.server.db.ECDBCmdHandler;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The session jobs of the REST resources (SessionService, SystemService, HardwareService) on
 * sessions made from behind the licence gate (see SessionRunner), against the ESS, SVC and XIV
 * stand-ins.
 */
public class SessionRestJobsTest
{
	/**
	 * Shared by every test: sessions are created on it directly and then read back through the
	 * REST services.
	 */
	private static SessionMgr mgr;

	private static SessionService sessions;

	/**
	 * Kept after setup because storageSystemsOfASession also asks it which sessions use a system
	 * and whether a system is in use.
	 */
	private static HardwareService hardware;

	@BeforeClass
	public static void startServerWithSystems() throws Exception
	{
		// start points the database at a new temporary folder, so no session from an earlier run
		// is present.
		mgr = start("sessionrestjobs");
		hardware = new HardwareService();
		assertTrue(hardware.addHardwareMapping("ESS-DS", "127.0.0.1", null, "admin", "passw0rd", null, null, null, null).contains("IWNH1000I"));
		assertTrue(hardware.addHardwareMapping("SVC", "127.0.0.1", null, "admin", "passw0rd", null, null, null, null).contains("IWNH1000I"));
		// Two XIV systems are registered, so the XIV checks have pools and volumes on two serials,
		// 1300101 and 1300102.
		for (String address : new String[] { "127.0.0.1", "127.0.0.2" })
			assertTrue(hardware.addHardwareMapping("XIV", address, null, "admin", "adminadmin", null, null, null, null).contains("IWNH1000I"));
		// the volumes reach the element catalog
		for (long end = System.currentTimeMillis() + 30000; (ECDBCmdHandler.findElementByElementID("SVC:VOL:SVC_A:1") == null
				|| ECDBCmdHandler.findElementByElementID("XIV:VOL:1300102:1") == null) && System.currentTimeMillis() < end;)
			Thread.sleep(200);
		sessions = new SessionService();
	}

	@Test
	public void copySetsAreMatchedAboveVolumeLevel() throws Exception
	{
		// asAdmin runs the job under a Subject holding csmadmin; the lambda returns null only
		// because asAdmin needs a value.
		asAdmin(() -> {
			mgr.createSession("essmatch", new MMBasicRules(), "");
			mgr.createSession("svcmatch", new FCRules(), "");
			mgr.createSession("xivmatch", new MMXIVRules(), "");
			// Two LSSs on different boxes are given as the levels to match for a Metro Mirror
			// session; validcount in the reply counts the copy sets found below them, and 8 is
			// expected here.
			String ess = sessions.getCopySetMatches("essmatch", "[\"DS8000:2107.FA121:LSS:10\",\"DS8000:2107.FA122:LSS:10\"]", 0);
			assertTrue(ess, ess.contains("\"validcount\":8"));
			// For the FlashCopy session both entries name the same I/O group of the one SVC
			// cluster; 6 matches are expected.
			String svc = sessions.getCopySetMatches("svcmatch", "[\"SVC:IOGROUP:SVC_A:0\",\"SVC:IOGROUP:SVC_A:0\"]", 0);
			assertTrue(svc, svc.contains("\"validcount\":6"));
			// XIV pools on the two serials; 4 matches are expected.
			String xiv = sessions.getCopySetMatches("xivmatch", "[\"XIV:POOL:1300101:1\",\"XIV:POOL:1300102:1\"]", 0);
			assertTrue(xiv, xiv.contains("\"validcount\":4"));
			// With the second entry changed to LSS 30, the reply is expected to carry the error
			// key IWNE9420E instead of a count.
			String unknown = sessions.getCopySetMatches("essmatch", "[\"DS8000:2107.FA121:LSS:10\",\"DS8000:2107.FA122:LSS:30\"]", 0);
			assertTrue(unknown, unknown.contains("\"IWNE9420E\""));
			return null;
		});
	}

	@Test
	public void copySetsOfUnknownVolumesAreNeitherAddedNorRemoved() throws Exception
	{
		asAdmin(() -> {
			mgr.createSession("mmunknown", new MMBasicRules(), "");
			// Volume 10FF is expected to be absent from the catalog: the create reply must carry
			// two error keys and the destroy reply two more, showing that no copy set was added or
			// removed.
			String added = sessions.createCopysets("mmunknown", "[[\"DS8000:2107.FA121:VOL:10FF\",\"DS8000:2107.FA122:VOL:10FF\"]]", 0);
			assertTrue(added, added.contains("\"IWNR1067E\"") && added.contains("\"IWNE9420E\""));
			// The two false flags and the trailing 0 are passed as they stand; only the error keys
			// in the reply are checked.
			String removed = sessions.destroyCopyset("mmunknown", "[\"DS8000:2107.FA121:VOL:10FF\"]", false, false, 0);
			assertTrue(removed, removed.contains("\"IWNR1024E\"") && removed.contains("\"IWNR1022E\""));
			return null;
		});
	}

	@Test
	public void storageSystemsOfASession() throws Exception
	{
		asAdmin(() -> {
			// One Metro Mirror copy set with volume 1102 on each box; the expected subsystem LSS
			// 11 matches the leading digits of volume 1102.
			createSessionWithCopySet("mmsystems", new MMBasicRules(), "DS8000:2107.FA121:VOL:1102", "DS8000:2107.FA122:VOL:1102");
			assertEquals("[\"DS8000:BOX:2107.FA121\",\"DS8000:BOX:2107.FA122\"]", sessions.getSessionSystems("mmsystems"));
			assertEquals("[\"DS8000:2107.FA122:LSS:11\"]", sessions.getSessionSubSystems("mmsystems", "DS8000:BOX:2107.FA122"));
			String roles = sessions.getSessionSystemsAndRoles("mmsystems");
			// The order of the objects and of the keys in the roles JSON is not fixed, so the
			// regex accepts the box and the role H2 in either order inside a single object.
			assertTrue(roles, roles.matches(".*\\{[^}]*\"DS8000:BOX:2107.FA122\"[^}]*\"H2\".*|.*\\{[^}]*\"H2\"[^}]*\"DS8000:BOX:2107.FA122\".*"));
			assertTrue(hardware.getSystemSessions("DS8000:BOX:2107.FA121").contains("mmsystems"));
			// The in-use answer is text, so the check looks for the word; no session in this class
			// uses FA123, so false is expected for it.
			assertTrue(hardware.isStorageSystemInUse("DS8000:BOX:2107.FA122").contains("true"));
			assertTrue(hardware.isStorageSystemInUse("DS8000:BOX:2107.FA123").contains("false"));
			// SystemService answers the reverse lookups: which sessions use a system and which use
			// a volume.
			SystemService system = new SystemService();
			assertTrue(system.getSessionsByStorageSystem("DS8000:BOX:2107.FA122", false).contains("mmsystems"));
			// the sessions of a volume, of the session types asked for
			assertTrue(system.getSessionInfoByVolume("DS8000:2107.FA122:VOL:1102", "MMBasic").contains("mmsystems"));
			// Filtering by the FC type must leave the MMBasic session out.
			assertTrue(!system.getSessionInfoByVolume("DS8000:2107.FA122:VOL:1102", "FC").contains("mmsystems"));
			// A null volume is expected to give the error key IWNE9419E rather than throw.
			assertTrue(system.getSessionsByVolume(null).contains("\"IWNE9419E\""));
			return null;
		});
	}

	@Test
	public void optionsOfASessionAreChanged() throws Exception
	{
		asAdmin(() -> {
			mgr.createSession("gmoptions", new GMRules(), "");
			// Template for one option in the JSON the service parses: a class under
			// com.ibm.csm.common.options and its properties. For example, RPOOption with
			// "value":300 becomes
			// {"classType":"com.ibm.csm.common.options.RPOOption","properties":{"value":300}}.
			String option = "{\"classType\":\"com.ibm.csm.common.options.%s\",\"properties\":{%s}}";
			String set = sessions.setOptions("gmoptions", "[" + String.format(option, "RPOOption", "\"value\":300") + ","
					+ String.format(option, "FlashToJournalAfterRecoverOption", "\"set\":true") + "]");
			assertTrue(set, set.contains("\"IWNR1228I\""));
			String options = sessions.getOptions("gmoptions");
			// The lookaheads require the name and the value inside the same {...} object, in
			// either order, so a match split across two options does not count.
			assertTrue(options, options.matches(".*\\{(?=[^}]*\"name\":\"RPO\")(?=[^}]*\"value\":300)[^}]*}.*")
					&& options.matches(".*\\{(?=[^}]*\"name\":\"FLASH_TO_JOURNAL)(?=[^}]*\"set\":true)[^}]*}.*"));
			// An RPO of 70000 is expected to be refused with IWNR1240E, while 300 was accepted.
			set = sessions.setOptions("gmoptions", "[" + String.format(option, "RPOOption", "\"value\":70000") + "]");
			assertTrue(set, set.contains("\"IWNR1240E\""));
			return null;
		});
	}

	@Test
	public void snapGroupsOfASnapshotSessionAreInItsInfo() throws Exception
	{
		asAdmin(() -> {
			createSessionWithCopySet("snaprest", new SnapshotRules(), "XIV:VOL:1300101:3");
			// Create Snapshot runs twice; each time, run asserts that the rules offer it in the
			// session's current state.
			run("snaprest", "Create Snapshot");
			run("snaprest", "Create Snapshot");
			// The info has one deletionpriority field per snap group, so the split minus one is
			// the count: two groups give three pieces, hence "2". It is polled because the groups
			// appear after the commands return.
			awaitEquals("snap groups", "2", 30000, () -> {
				try {
					return "" + (sessions.getSessionInfo("snaprest").split("\"deletionpriority\"").length - 1);
				} catch (Exception e) {
					// A Supplier cannot throw checked exceptions, so a failure is rethrown as an
					// AssertionError and fails the test at once.
					throw new AssertionError(e);
				}
			});
			return null;
		});
	}
}
