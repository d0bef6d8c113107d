/*
 * Drives ESSManager from end to end. The class setup wipes and recreates a working directory for
 * the Derby database, starts the server, takes its ESS manager and adds one HMC. The tests then
 * issue path, Metro Mirror, FlashCopy, Global Mirror session and master commands, and check each
 * one through the matching query. All tests share the static manager and the HMC result, and the
 * boxes keep their state between tests, so an assertion that another test could affect, such as
 * the number of paths on a box, is written as a lower bound. Catalog checks poll for up to 20
 * seconds because volumes reach the catalog some time after the HMC is added.
 */
package com.ibm.csm.server.hw.ess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.FCFlags;
import com.ibm.csm.common.hw.base.ess.HmcServerConfig;
import com.ibm.csm.common.hw.base.ess.ManageSessionFlags;
import com.ibm.csm.common.hw.base.ess.ManageSessionMemberFlags;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.base.ess.PathFlags;
import com.ibm.csm.common.hw.base.ess.SessionFlags;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.hw.results.ess.QueryAsyncPPRCStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.api.HardwareService;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ESS/DS8000 jobs through the ESS manager, against the HMC stand-in and its storage systems
 * 2107.FA121 and 2107.FA122 (LSSs 10 and 11 of fixed block volumes 00 to 07).
 */
public class ESSManagerTest
{
	private static final String BOX1 = "2107.FA121";
	private static final String BOX2 = "2107.FA122";

	/**
	 * Set once in the class setup and shared by every test and by the helpers below.
	 */
	private static ESSManager manager;

	/**
	 * Result of adding the HMC, kept so the first test can check its message key and server
	 * configuration after setup.
	 */
	private static ServerMappingResult added;

	@BeforeClass
	public static void startServerAndAddHmc()
	{
		// The directory is relative to the working directory and is emptied first, so each run
		// starts with a new database instead of the catalog and relationships left by an earlier
		// run.
		File root = new File("ESSManagerTest").getAbsoluteFile();
		deleteAll(root);
		root.mkdirs();
		// Must be set before the server starts, because embedded Derby reads derby.system.home
		// when it boots; setting it later would put the database elsewhere.
		System.setProperty("derby.system.home", root.getPath());
		CSM.getCSM().startup();
		manager = CSM.getEssHwMgr();
		// as the server starts the hardware services
		manager.startup();
		// the parameters the GUI and the REST service pass for an HMC: address, user, password,
		// secondary HMC, site location
		added = manager.addHardwareMapping(new String[] { "127.0.0.1", "admin", "secret", null, null });
	}

	/**
	 * Deletes depth first, children before their directory, because File.delete fails on a
	 * directory that is not empty. listFiles returns null for a plain file or a missing path,
	 * which ends the recursion, and failed deletes are ignored.
	 */
	private static void deleteAll(File f)
	{
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
		{
			deleteAll(children[i]);
		}
		f.delete();
	}

	@Test
	public void hmcConnectionBringsTheVolumesIntoTheCatalog() throws Exception
	{
		// IWNH1000I is the key these tests take as success; IWNH1002E further down marks a refused
		// command.
		assertEquals("IWNH1000I", added.getMsgKey());
		// the GUI takes the storage systems behind the HMC from the result
		assertEquals(3, ((HmcServerConfig) added.getServerConfig()).getHmcEssServerConfigs().length);
		// Volume 7 of LSS 0x11 on the first box; its element ID is the catalog key searched below.
		String volume = new ESSVolumeIdentification(BOX1, 0xFF11, 0x11, 7).getElementID();
		Entity[] found = new Entity[0];
		// Polls every 200 ms for up to 20 seconds. The sleep sits in the update clause, so it runs
		// after each pass. A timeout leaves the array empty, so the assertion below fails instead
		// of the test hanging.
		for (long end = System.currentTimeMillis() + 20000; found.length == 0 && System.currentTimeMillis() < end; Thread.sleep(200))
		{
			ElementCatalogResult ec = ECMgr.getInstance().getElement(volume);
			// Before population the result may carry no entity array, so null counts as not found
			// and keeps the loop going.
			found = ec.getEntities() == null ? new Entity[0] : ec.getEntities();
		}
		assertEquals(1, found.length);
		// 16L << 30 is 16 × 1,073,741,824 = 17,179,869,184 bytes, that is 16 GiB.
		assertEquals(16L << 30, ((Element) found[0]).getCapacity());
		// The parent LSS is written in hexadecimal, so 0x11 appears as 11.
		assertEquals("DS8000:" + BOX1 + ":LSS:11", ((Element) found[0]).getParentID());
	}

	@Test
	public void pathIsEstablishedAndQueried() throws Exception
	{
		// From LSS 0x11 of the first box to LSS 0x11 of the second; 0xFF11 and 0xFE11 sit where
		// establishPath passes the source and target SSIDs.
		ESSPathIdentification path = new ESSPathIdentification(BOX1, 0xFF11, 0x11, BOX2, 0xFE11, 0x11);
		path.setSourceWWNN("5005076303FFC121");
		path.setTargetWWNN("5005076303FFC122");
		// Two port pairs, 0x31 to 0x131 and 0x32 to 0x132; the good path count checked below
		// equals the number of these pairs.
		path.setPathPorts(new int[] { 0x31, 0x32 }, new int[] { 0x131, 0x132 });
		assertEquals("IWNH1000I", manager.pathCommand(new PathFlags(1, new int[] { 901 }), path).getMsgKey());

		ESSPathStateResult state = manager.queryPathState(path);
		assertEquals("IWNH1000I", state.getMsgKey());
		assertEquals(BOX2, state.getThePaths()[0].getTargetBoxName());
		assertEquals(0x131, state.getThePaths()[0].getPathTargetPorts()[0]);
		// both port pairs established: two good paths, as Global Mirror control paths need
		assertEquals(2, state.getThePaths()[0].getNumberOfGoodPaths());
		assertEquals(0, state.getThePaths()[0].getNumberOfErrorPaths());
		assertTrue(state.getThePaths()[0].hasState(1));
		// the paths listed over REST keep the counts
		List<Object> goodPaths = new ArrayList<Object>();
		// The REST listing identifies a path by box and decimal LSS, so 0x11 gives 2107.FA121:17.
		// Collecting every match and expecting exactly [2] also checks that the path is listed
		// only once.
		for (Object listed : JSONArray.parse(new HardwareService().queryAllGenericPaths()))
		{
			if ((BOX1 + ":17").equals(((JSONObject) listed).get("pathsourceid")))
			{
				goodPaths.add(((JSONObject) listed).get("numberofgoodpaths"));
			}
		}
		assertEquals("[2]", goodPaths.toString());
		// LSSs without paths are no failure
		ESSPathStateResult all = manager.queryAllPaths(BOX1);
		assertEquals("IWNH1000I", all.getMsgKey());
		// This is a lower bound, not an exact count, because the Metro Mirror and Global Mirror
		// tests may already have added a path on LSS 0x10, depending on test order.
		assertTrue(all.getThePaths().length >= 1);
	}

	/**
	 * Queries the single pair of the given volume number, from LSS 0x10 (SSID 0xFF10) on the first
	 * box to the same number on LSS 0x10 (SSID 0xFE10) of the second. It fails the test unless the
	 * query succeeds, and returns the first relationship.
	 */
	private static Relationship<?, ?> pprcPair(int volume)
	{
		RelationshipResult result = manager.queryPPRCRelationships(BOX1, 0x10, 0xFF10, new int[] { volume }, BOX2, 0x10, 0xFE10,
				new int[] { volume });
		assertEquals("IWNH1000I", result.getMsgKey());
		return result.getTheRelationships()[0];
	}

	/**
	 * Sends a PPRC command code with its options for the same pair that pprcPair reads, so a
	 * command and the query that checks it address the same volumes; it asserts success.
	 */
	private static void pprc(int command, int[] options, int volume)
	{
		assertEquals("IWNH1000I", manager.pprcCommand(new PPRCFlags(command, options), BOX1, 0x10, 0xFF10, new int[] { volume }, BOX2,
				0x10, 0xFE10, new int[] { volume }).getMsgKey());
	}

	/**
	 * Establishes one path over port 0x30 on each side, between the same LSS number on both boxes;
	 * the refused establish at the end of the Metro Mirror test shows that PPRC commands need such
	 * a path.
	 */
	private static void establishPath(int lss, int sourceSSID, int targetSSID)
	{
		ESSPathIdentification path = new ESSPathIdentification(BOX1, sourceSSID, lss, BOX2, targetSSID, lss);
		path.setSourceWWNN("5005076303FFC121");
		path.setTargetWWNN("5005076303FFC122");
		path.setPathPorts(new int[] { 0x30 }, new int[] { 0x30 });
		assertEquals("IWNH1000I", manager.pathCommand(new PathFlags(1, new int[] { 901 }), path).getMsgKey());
	}

	@Test
	public void metroMirrorPairFollowsEstablishSuspendTerminate()
	{
		// Re-established in each test that needs it, since JUnit sets no order and the Global
		// Mirror test may run first.
		establishPath(0x10, 0xFF10, 0xFE10);
		// Command 1 with option 7 leaves the pair SYNCHRONIZING; the states come from querying the
		// boxes, not from the command results.
		pprc(1, new int[] { 7 }, 1);
		assertEquals("SYNCHRONIZING", pprcPair(1).getPairState());
		// After command 4 the same pair reads SUSPENDED.
		pprc(4, null, 1);
		assertEquals("SUSPENDED", pprcPair(1).getPairState());
		// the same pair read at its secondary, as the drivers query the target side
		RelationshipResult atTarget = manager.queryPPRCRelationships(false, BOX1, 0x10, 0xFF10, new int[] { 1 }, BOX2, 0x10, 0xFE10,
				new int[] { 1 }, false);
		assertEquals("IWNH1000I", atTarget.getMsgKey());
		// The source is identified without its SSID, by box, LSS 0x10 and volume 1 alone, as it is
		// read from the target side.
		assertEquals(new ESSVolumeIdentification(BOX1, 0x10, 1).getElementID(), atTarget.getTheRelationships()[0].getSource()
				.getElementID());
		assertEquals("SUSPENDED", atTarget.getTheRelationships()[0].getPairState());
		// After command 3 the volume is simplex, so the pair reads Defined.
		pprc(3, null, 1);
		// the pair of a simplex volume is Defined
		assertEquals("Defined", pprcPair(1).getPairState());
		// without a path to its box the secondary is refused, and the result says so
		assertEquals("IWNH1002E", manager.pprcCommand(new PPRCFlags(1, new int[] { 7 }), BOX1, 0x10, 0xFF10, new int[] { 1 },
				"2107.FA123", 0x10, 0xFD10, new int[] { 1 }).getMsgKey());
	}

	@Test
	public void flashCopyIsEstablishedAndWithdrawn()
	{
		// FlashCopy within the first box, from volume 2 of LSS 0x10 to volume 2 of LSS 0x11; flag
		// code 1 gives a Copying relationship and code 2 returns it to Defined.
		assertEquals("IWNH1000I", manager.fcCommand(new FCFlags(1, new int[0]), BOX1, 0x10, new int[] { 2 }, 0x11, new int[] { 2 })
				.getMsgKey());
		RelationshipResult query = manager.queryFCRelationships(BOX1, 0x10, new int[] { 2 }, 0x11, new int[] { 2 });
		assertEquals("Copying", query.getTheRelationships()[0].getPairState());
		assertEquals("IWNH1000I", manager.fcCommand(new FCFlags(2, new int[0]), BOX1, 0x10, new int[] { 2 }, 0x11, new int[] { 2 })
				.getMsgKey());
		assertEquals("Defined", manager.queryFCRelationships(BOX1, 0x10, new int[] { 2 }, 0x11, new int[] { 2 }).getTheRelationships()[0]
				.getPairState());
	}

	@Test
	public void globalMirrorSessionKeepsItsMembers()
	{
		establishPath(0x10, 0xFF10, 0xFE10);
		// Volume 4 keeps this pair apart from the volume 1 pair of the Metro Mirror test on the
		// same LSS.
		pprc(1, new int[] { 4, 7 }, 4);
		// Session 6 is opened on LSS 0x10 before any member is added to it.
		assertEquals("IWNH1000I", manager.manageSession(new ManageSessionFlags(0), 6, BOX1, 0x10, 0xFF10).getMsgKey());
		assertEquals("IWNH1000I", manager.manageSessionMember(new ManageSessionMemberFlags(0), 6, BOX1, 0x10, 0xFF10, new int[] { 4 },
				BOX2, 0x10, new int[] { 4 }).getMsgKey());

		QueryXDCSessionsAndDevicesResult query = manager.queryXDCSessionsAndDevices(new SessionFlags(), 6, BOX1, 0x10, 0xFF10);
		QueryXDCSessionsAndDevicesResult.SessionInformation session = query.getSessionInformation(6);
		// State 0 with a single member at LSS 0x10, volume 4, is what the open and the one member
		// add produce.
		assertEquals(0, session.getSessionState());
		assertEquals(1, session.getVolumeMembers().length);
		assertNotNull(session.getVolumeMember(0x10, 4));

		// one result per LSS, as the poller of the session members reads them
		QueryXDCSessionsAndDevicesResult both = manager.queryXDCSessionsAndDevices(new SessionFlags(), BOX1, new int[] { 0x10, 0x11 },
				new int[] { 0xFF10, 0xFF11 });
		// The combined result holds one entry per LSS, in the order of the LSS array: LSS 0x10 has
		// session 6 and LSS 0x11 has none.
		QueryXDCSessionsAndDevicesResult[] each = (QueryXDCSessionsAndDevicesResult[]) both.getTheResults();
		assertEquals(1, each[0].getTheSessions().length);
		assertEquals(0, each[1].getTheSessions().length);

		// The member is removed with flag 1 before the session is closed with flag 1, after which
		// the query returns no information for session 6.
		assertEquals("IWNH1000I", manager.manageSessionMember(new ManageSessionMemberFlags(1), 6, BOX1, 0x10, 0xFF10, new int[] { 4 },
				BOX2, 0x10, new int[] { 4 }).getMsgKey());
		assertEquals("IWNH1000I", manager.manageSession(new ManageSessionFlags(1), 6, BOX1, 0x10, 0xFF10).getMsgKey());
		assertNull(manager.queryXDCSessionsAndDevices(new SessionFlags(), 6, BOX1, 0x10, 0xFF10).getSessionInformation(6));
	}

	/**
	 * Reads the master state of a session on LSS 0x11 of the second box. A missing master entry
	 * maps to 0, the value given for no master, so the last check holds whichever way the ended
	 * master is reported.
	 */
	private static int masterState(int session)
	{
		QueryAsyncPPRCStatusResult.AsyncMasterInformation info = manager.queryAsyncPPRCStatus(session, BOX2, 0x11, 0xFE11)
				.getMasterInformation(session);
		return info == null ? 0 : info.getAsyncPeerToPeerRemoteCopyState();
	}

	@Test
	public void globalMirrorMasterStartsPausesResumesAndEnds()
	{
		// Session 7 is opened first, on the same LSS that the master is then driven on.
		assertEquals("IWNH1000I", manager.manageSession(new ManageSessionFlags(0), 7, BOX2, 0x11, 0xFE11).getMsgKey());
		// Code 1 starts the master, 3 pauses it, 2 resumes it and 4 terminates it, as the state
		// read after each call shows.
		assertEquals("IWNH1000I", manager.startResumeGlobalMirror(new SessionFlags(1, null), 7, BOX2, 0x11, 0xFE11, null).getMsgKey());
		// the hardware states: 1 running, 2 paused, 0 no master
		assertEquals(1, masterState(7));
		assertEquals("IWNH1000I", manager.pauseTerminateGlobalMirror(new SessionFlags(3, null), 7, BOX2, 0x11, 0xFE11).getMsgKey());
		assertEquals(2, masterState(7));
		assertEquals("IWNH1000I", manager.startResumeGlobalMirror(new SessionFlags(2, null), 7, BOX2, 0x11, 0xFE11, null).getMsgKey());
		assertEquals(1, masterState(7));
		assertEquals("IWNH1000I", manager.pauseTerminateGlobalMirror(new SessionFlags(4, null), 7, BOX2, 0x11, 0xFE11).getMsgKey());
		assertEquals(0, masterState(7));
	}

	@Test
	public void elementsAreSearchedByWhetherTheyAreAlive() throws Exception
	{
		// Search criteria are string pairs, so isAlive is the text true or false.
		Hashtable<String, String> search = new Hashtable<String, String>();
		search.put("elementID", new ESSVolumeIdentification(BOX1, 0xFF11, 0x11, 6).getElementID());
		search.put("isAlive", "true");
		Entity[] found = new Entity[0];
		for (long end = System.currentTimeMillis() + 20000; found.length == 0 && System.currentTimeMillis() < end; Thread.sleep(200))
		{
			// Polls as above until the live volume 6 shows up in the catalog.
			found = ECMgr.getInstance().getElement(search).getEntities();
		}
		assertEquals(1, found.length);
		search.put("isAlive", "false");
		// The same element with isAlive set to false matches nothing, so the flag filters the
		// search rather than being ignored.
		assertEquals(0, ECMgr.getInstance().getElement(search).getEntities().length);
	}
}
