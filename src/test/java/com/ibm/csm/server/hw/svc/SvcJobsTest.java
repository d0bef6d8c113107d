/*
 * Drives SvcManager and the REST hardware service against two SVC clusters. The class setup starts
 * the server on a new temporary Derby directory, records the box of each catalog population event,
 * and adds both clusters through HardwareService. The tests check catalog population, mapping
 * lookup and removal, FlashCopy groups and maps, remote copy relationships and groups, one pass of
 * the consistency group poller, and the site given to the clusters of a server location. Each job
 * is checked by querying the cluster afterwards, and the states helper turns relationship arrays
 * into comparable strings. Tests share the manager and both clusters, so each test uses its own
 * volumes and group names.
 */
package com.ibm.csm.server.hw.svc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.events.ElementCatalogPopulationEvent;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.svc.FCCGFlags;
import com.ibm.csm.common.hw.base.svc.FCFlags;
import com.ibm.csm.common.hw.base.svc.PathFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.SVCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCPITRelationship;
import com.ibm.csm.common.hw.base.svc.SVCPathIdentification;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.base.svc.SyncFlags;
import com.ibm.csm.common.hw.events.ConsistencyGroupBulkEvent;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.api.HardwareService;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.DeviceParameters;
import com.ibm.csm.server.hw.svc.cli.SVCCLIConsistencyGroupPoller;
import com.ibm.csm.server.hw.svc.cli.SVCCLIHardwareClient;
import com.ibm.csm.server.hw.svc.db.ServerLocationMapping;
import com.ibm.csm.server.hw.svc.db.ServerMappingHelper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.storage.csm.gui.util.ElementIdUtils;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SVC jobs through the SVC manager the drivers call, against the cluster stand-ins svc_a
 * (127.0.0.1) and svc_b (127.0.0.2), added as the REST hardware service adds them.
 */
public class SvcJobsTest
{
	/** Codes of lsfcconsistgrp and lsrcconsistgrp states, as the consistency group poller reads them. */
	private static final int FC_COPYING = 5, RC_CONSISTENT_STOPPED = 3, RC_CONSISTENT_SYNCHRONIZED = 4;

	/**
	 * Fetched after both clusters are added, and shared by every test and helper.
	 */
	private static SvcManager svc;

	/** The box names the GUI reads from the catalog population events. */
	private static final List<String> populated = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void addClusters() throws Exception
	{
		// A new temporary directory on each run, set before startup so embedded Derby creates its
		// database there.
		System.setProperty("derby.system.home", Files.createTempDirectory("svcjobs").toString());
		CSM.getCSM().startup();
		// Registered before the clusters are added so that no population event from the adds is
		// missed. The list is a CopyOnWriteArrayList because entries may be added while a test
		// reads it.
		EventService.register(ElementCatalogPopulationEvent.class, null, (CSMEvent event) -> populated.add(ElementIdUtils
				.getBoxName(((ElementCatalogPopulationEvent) event).getElement())));
		HardwareService rest = new HardwareService();
		for (String address : new String[] { "127.0.0.1", "127.0.0.2" })
		{
			// Each cluster is added by address. The result is the REST response text, passed as
			// the assertion message so that a failure shows it.
			String result = rest.addHardwareMapping("SVC", address, null, "admin", "passw0rd", null, null, null, null);
			assertTrue(result, result.contains("IWNH1000I"));
		}
		svc = CSM.getSvcHwMgr();
	}

	/**
	 * Builds one identification per element ID, such as SVC:VOL:SVC_A:2, in argument order, so
	 * sources and targets pair by position.
	 */
	private static SVCVolumeIdentification[] volumes(String... ids) throws Exception
	{
		SVCVolumeIdentification[] volumes = new SVCVolumeIdentification[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			volumes[i] = new SVCVolumeIdentification(ids[i]);
		}
		return volumes;
	}

	/**
	 * A missing relationship keeps its slot as null so positions stay matched to the volumes; for
	 * example, two deleted maps print as [null, null].
	 */
	private static List<String> states(Relationship<?, ?>[] relationships)
	{
		List<String> states = new ArrayList<String>();
		for (Relationship<?, ?> relationship : relationships)
		{
			states.add(relationship == null ? null : relationship.getPairState());
		}
		return states;
	}

	/**
	 * Fails with the whole result as the message unless the query succeeds, then returns the group
	 * as the cluster reports it.
	 */
	private static SVCConsistencyGroup query(SVCConsistencyGroup group)
	{
		QueryConsistencyGroupResult result = svc.queryConsistencyGroup(group);
		assertEquals(result.toString(), "IWNH1000I", result.getMsgKey());
		return (SVCConsistencyGroup) result.getTheConsistencyGroup();
	}

	@Test
	public void addedClusterShowsItsVolumesInTheCatalog() throws Exception
	{
		// The mapping list for type SVC is text that must name both clusters.
		String listed = new HardwareService().queryHardwareMappings("SVC");
		assertTrue(listed, listed.contains("svc_a") && listed.contains("svc_b"));
		List<String> volumes = new ArrayList<String>();
		// Polls every 200 ms for up to 10 seconds until six volumes matching the mask a_% are
		// found. The list is cleared on each pass so it holds only the latest result, and a null
		// entity array counts as none.
		for (long end = System.currentTimeMillis() + 10000; volumes.size() < 6 && System.currentTimeMillis() < end; Thread.sleep(200))
		{
			volumes.clear();
			ElementCatalogResult result = ECMgr.getInstance().getVolumeElementsWithMask(null, "a_%");
			for (Object entity : result.getEntities() == null ? new Object[0] : result.getEntities())
			{
				volumes.add(((Element) entity).getElementID() + "=" + ((Element) entity).getNickname());
			}
		}
		// IDs use the upper-case box name, while nicknames keep the lower-case one; for example,
		// volume 5 of SVC_A is a_se1.
		assertTrue(volumes.toString(), volumes.contains("SVC:VOL:SVC_A:0=a_vd0") && volumes.contains("SVC:VOL:SVC_A:5=a_se1"));
		assertEquals(6, volumes.size());
		// The listener stores box names derived from element IDs, hence SVC_A rather than svc_a.
		assertTrue(populated.toString(), populated.contains("SVC_A"));
	}

	@Test
	public void storwizeClusterIsAnSvcSystemAndUnknownIDsAreRefused() throws Exception
	{
		HardwareService rest = new HardwareService();
		// Waits up to 10 seconds for the svc_b cluster element to reach the database before its
		// mapping is read.
		for (long end = System.currentTimeMillis() + 10000; ECDBCmdHandler.findElementByElementID("STORWIZEV7000:CLUSTER:SVC_B") == null
				&& System.currentTimeMillis() < end;)
			Thread.sleep(200);
		String storwize = null;
		// A null type lists every mapping. svc_b is reported with type SVC but with an ID of the
		// STORWIZEV7000 form, and the refresh takes that ID.
		for (Object system : JSONArray.parse(rest.queryHardwareMappings(null)))
		{
			if ("svc_b".equals(((JSONObject) system).get("name")))
			{
				assertEquals("SVC", ((JSONObject) system).get("type"));
				storwize = (String) ((JSONObject) system).get("id");
			}
		}
		assertEquals("STORWIZEV7000:CLUSTER:SVC_B", storwize);
		assertTrue(rest.refreshStorageSystemConfig(storwize).contains("IWNH1000I"));
		// Unknown IDs of both the SVC form and the ESS form are refused with IWNH1204E.
		assertTrue(rest.removeHardwareMapping("SVC:CLUSTER:NO_SUCH").contains("IWNH1204E"));
		assertTrue(rest.removeHardwareMapping("ESS:BOX:2107.NOSUCH").contains("IWNH1204E"));
	}

	@Test
	public void flashCopyGroupCopiesUntilStoppedAndPreparedMapsStart() throws Exception
	{
		SVCVolumeIdentification[] sources = volumes("SVC:VOL:SVC_A:2", "SVC:VOL:SVC_A:3");
		SVCVolumeIdentification[] targets = volumes("SVC:VOL:SVC_A:4", "SVC:VOL:SVC_A:5");
		// A group on SVC_A that pairs volumes 2 and 3 with volumes 4 and 5, by position.
		SVCFCConsistencyGroup group = new SVCFCConsistencyGroup("SVC_A", "fcjob", null);
		for (int i = 0; i < sources.length; i++)
		{
			// Code 100 adds one map to the group per call.
			assertEquals("IWNH1000I", svc.fcCGroupCommand(new FCCGFlags(100), group, new SVCPITRelationship(sources[i], targets[i], null))
					.getMsgKey());
		}
		// Starting the group with code 1 reads back as FC_COPYING; stopping it with code 4 leaves
		// both maps stopped.
		assertEquals("IWNH1000I", svc.fcCGroupCommand(new FCCGFlags(1), group, null).getMsgKey());
		assertEquals(FC_COPYING, query(group).getGroupState());
		assertEquals("IWNH1000I", svc.fcCGroupCommand(new FCCGFlags(4), group, null).getMsgKey());
		assertEquals("[stopped, stopped]", states(svc.queryFCRelationships(sources, targets).getTheRelationships()).toString());
		// Code 2 on the maps themselves leaves null slots in the query. Code 3 then brings them
		// back as prepared, and code 1 starts them copying without the group.
		assertEquals("IWNH1000I", svc.fcCommand(new FCFlags(2), sources, targets).getMsgKey());
		assertEquals("[null, null]", states(svc.queryFCRelationships(sources, targets).getTheRelationships()).toString());
		assertEquals("IWNH1000I", svc.fcCommand(new FCFlags(3), sources, targets).getMsgKey());
		assertEquals("[prepared, prepared]", states(svc.queryFCRelationships(sources, targets).getTheRelationships()).toString());
		assertEquals("IWNH1000I", svc.fcCommand(new FCFlags(1), sources, targets).getMsgKey());
		assertEquals("[copying, copying]", states(svc.queryFCRelationships(sources, targets).getTheRelationships()).toString());
	}

	@Test
	public void remoteCopyRelationshipsJoinAGroupThatStopsAndStartsAgain() throws Exception
	{
		// Paths are set up in both directions between SVC_A and SVC_B.
		assertEquals("IWNH1000I", svc.pathCommand(new PathFlags(1), new SVCPathIdentification("SVC_A", "SVC_B")).getMsgKey());
		assertEquals("IWNH1000I", svc.pathCommand(new PathFlags(1), new SVCPathIdentification("SVC_B", "SVC_A")).getMsgKey());
		SVCVolumeIdentification[] sources = volumes("SVC:VOL:SVC_A:0", "SVC:VOL:SVC_A:1");
		// Targets are crossed, A:0 to B:1 and A:1 to B:0, so pairs are matched by position, not by
		// volume number.
		SVCVolumeIdentification[] targets = volumes("SVC:VOL:SVC_B:1", "SVC:VOL:SVC_B:0");
		// Before the job the pairs read Defined rather than null.
		assertEquals("[Defined, Defined]", states(svc.queryRelationships(sources, targets).getTheRelationships()).toString());
		// SyncFlags code 1 creates both relationships; code 100 below then adds each one to the
		// group.
		assertEquals("IWNH1000I", svc.remoteCopyCommand(new SyncFlags(1), sources, targets).getMsgKey());
		// The same 3 given here is passed to the relationship queries below.
		SVCRemoteCopyConsistencyGroup group = new SVCRemoteCopyConsistencyGroup("SVC_A", "mmjob", 3);
		for (int i = 0; i < sources.length; i++)
		{
			assertEquals("IWNH1000I", svc.remoteCopyConsistencyGroupCommand(new RemoteCopyCGFlags(100), group,
					new SVCContinuousRelationship(sources[i], targets[i], null)).getMsgKey());
		}
		SVCRemoteCopyConsistencyGroup queried = (SVCRemoteCopyConsistencyGroup) query(group);
		// With both members in, the group reads consistent synchronized, with the master cluster
		// as primary.
		assertEquals(RC_CONSISTENT_SYNCHRONIZED, queried.getNativeState());
		assertEquals(SVCConsistencyGroup.PrimaryCluster.Master, queried.getPrimary());
		// Code 4 stops the group, which reads as consistent stopped and leaves the pairs
		// SUSPENDED; code 2 starts it again and the pairs read DUPLEX.
		assertEquals("IWNH1000I", svc.remoteCopyConsistencyGroupCommand(new RemoteCopyCGFlags(4), group, null).getMsgKey());
		assertEquals(RC_CONSISTENT_STOPPED, ((SVCRemoteCopyConsistencyGroup) query(group)).getNativeState());
		assertEquals("[SUSPENDED, SUSPENDED]",
				states(svc.queryRemoteCopyRelationships(sources, targets, 3).getTheRelationships()).toString());
		assertEquals("IWNH1000I", svc.remoteCopyConsistencyGroupCommand(new RemoteCopyCGFlags(2), group, null).getMsgKey());
		assertEquals("[DUPLEX, DUPLEX]",
				states(svc.queryRemoteCopyRelationships(sources, targets, 3).getTheRelationships()).toString());
		// the pairs of a session running from the other site name the relationships the other way round
		assertEquals("[DUPLEX, DUPLEX]", states(svc.queryRelationships(targets, sources).getTheRelationships()).toString());
	}

	@Test
	public void pollerReportsTheStateOfACopyingGroup() throws Exception
	{
		// Events are queued so the test thread can wait for them; each bulk event is split into
		// its group events.
		final BlockingQueue<ConsistencyGroupEvent> events = new LinkedBlockingQueue<ConsistencyGroupEvent>();
		EventService.register(ConsistencyGroupBulkEvent.class, null, (CSMEvent event) -> {
			for (ConsistencyGroupEvent groupEvent : ((ConsistencyGroupBulkEvent) event).getGroupEvents())
			{
				events.add(groupEvent);
			}
		});
		SVCVolumeIdentification[] source = volumes("SVC:VOL:SVC_B:2"), target = volumes("SVC:VOL:SVC_B:3");
		SVCFCConsistencyGroup copying = new SVCFCConsistencyGroup("SVC_B", "polljob", null);
		assertEquals("IWNH1000I", svc.fcCGroupCommand(new FCCGFlags(100), copying, new SVCPITRelationship(source[0], target[0], null))
				.getMsgKey());
		assertEquals("IWNH1000I", svc.fcCGroupCommand(new FCCGFlags(1), copying, null).getMsgKey());
		// Runs a single pass of the poller for the SVC_B client, directly on the test thread.
		new SVCCLIConsistencyGroupPoller((SVCCLIHardwareClient) svc.getHardwareLayer().getHardwareClient(svc.getMapping("SVC_B")))
				.work();
		// Reads events until none arrives for 10 seconds. Events for other groups are skipped, and
		// the first polljob event must report FC_COPYING, after which the test ends.
		for (ConsistencyGroupEvent event; (event = events.poll(10, TimeUnit.SECONDS)) != null;)
		{
			SVCConsistencyGroup group = (SVCConsistencyGroup) event.getConsistencyGroup();
			if ("polljob".equals(group.getConsistencyGroupName()))
			{
				assertEquals(FC_COPYING, group.getGroupState());
				return;
			}
		}
		// Reached only when the queue stays empty for 10 seconds without a polljob event.
		fail("no event for the group");
	}

	@Test
	public void clusterWithoutASiteStartsWithTheSiteOfItsLocationNotOfTheClusterBeforeIt() throws Exception
	{
		// Waits for SVC_A to reach the database before setting its site to site_a.
		for (long end = System.currentTimeMillis() + 10000; ECDBCmdHandler.findElementByElementID("SVC:CLUSTER:SVC_A") == null
				&& System.currentTimeMillis() < end;)
			Thread.sleep(200);
		assertTrue(new HardwareService().updateSiteLocationForStorageSystem("SVC:CLUSTER:SVC_A", "site_a").contains("IWNH1000I"));
		// a location of its own, with no site, that manages svc_a and then svc_x, whose box has no site
		DBCmdHandler db = new DBCmdHandler();
		assertTrue(ServerMappingHelper.createServerLocation(db, new ServerLocationMapping("127.0.0.9", "admin", "admin", "passw0rd",
				AuthType.UNKNOWN, "svc_a", -1, 0, "SVC")));
		// Closes the handler opened for the insert before the helper calls that follow.
		db.close();
		assertTrue(ServerMappingHelper.addClusterToLocation("svc_a", "127.0.0.9") && ServerMappingHelper.addClusterToLocation("svc_x", "127.0.0.9"));
		final Map<String, Integer> sites = new HashMap<String, Integer>();
		// The override records the site ID passed for each location and cluster, keyed as the
		// address plus the cluster name, and reports success without reaching a cluster.
		SVCHardwareLayer layer = new SVCHardwareLayer() {
			@Override
			public ServerMappingResult addHardwareMapping(DeviceParameters parameters)
			{
				sites.put(parameters.getServerLocation() + " " + ((SVCDeviceParameters) parameters).getClusterName(),
						((SVCDeviceParameters) parameters).getSiteLocationID());
				return new ServerMappingResult("IWNH1000I", new String[0]);
			}
		};
		// Only the override fills the map, so the checks depend on starting and shutting down the
		// layer passing both clusters of the location through addHardwareMapping.
		layer.startHardwareLayer();
		layer.shutdownHardwareLayer();
		// The extra location and its mappings are removed before the assertions, so a failing site
		// check does not leave them behind for other tests.
		ServerMappingHelper.removeAllClusterServerMappings("127.0.0.9");
		ServerMappingHelper.removeServerLocation("127.0.0.9");
		// svc_a must get a site, and svc_x must get 0 rather than the site of svc_a, which was
		// added just before it.
		assertTrue(sites.toString(), sites.get("127.0.0.9 svc_a") != 0);
		assertEquals(sites.toString(), 0, (int) sites.get("127.0.0.9 svc_x"));
	}
}
