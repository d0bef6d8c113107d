/*
 * Starts the server once on a fresh temporary database home, adds two systems through the REST
 * hardware service, and looks up each one's hardware client by serial. It subscribes to three bulk
 * event types, and their member events are flattened into one shared queue. The tests drive the
 * clients through consistency groups, group and volume mirrors, and snap groups. They check the
 * clients' query answers, and assertEvent waits for the matching event on the queue. All tests
 * share the one server and the queue, so groups need distinct names and events left over from one
 * test can be consumed by another's assertEvent.
 */
package com.ibm.csm.server.hw.xiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSyncState;
import com.ibm.csm.common.hw.base.xiv.XIVVolumeIdentification;
import com.ibm.csm.common.hw.events.ConsistencyGroupBulkEvent;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.events.PairStateChangeBulkEvent;
import com.ibm.csm.common.hw.events.PairStateChangeEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupEvent;
import com.ibm.csm.common.hw.events.xiv.XIVSnapGroupBulkEvent;
import com.ibm.csm.common.hw.events.xiv.XIVSnapGroupEvent;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.api.HardwareService;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.hw.XIV;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XIV jobs through the hardware clients the XIV manager hands the drivers, against the system
 * stand-ins xiv_a (127.0.0.1) and xiv_b (127.0.0.2), added as the REST hardware service adds them.
 */
public class XivJobsTest
{
	/**
	 * Filled by the three listeners on the event delivery threads and drained by assertEvent. An
	 * event assertEvent polls without matching it is dropped, so an event skipped while waiting
	 * for a later one cannot be asserted afterwards.
	 */
	private static final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

	/**
	 * Set once in addSystems from the serials 1300101 and 1300102; every test assumes both lookups
	 * found a client.
	 */
	private static IXIVHardwareClient a, b;

	@BeforeClass
	public static void addSystems() throws Exception
	{
		// The database home is read when the embedded database boots, so it has to be set before
		// startup; a new temporary folder gives every run an empty database.
		System.setProperty("derby.system.home", Files.createTempDirectory("xivjobs").toString());
		CSM.getCSM().startup();
		HardwareService rest = new HardwareService();
		for (String address : new String[] { "127.0.0.1", "127.0.0.2" })
		{
			// The nulls leave the optional mapping fields unset; the result is text, and
			// assertTrue prints all of it when the expected key IWNH1000I is missing.
			String result = rest.addHardwareMapping("XIV", address, null, "admin", "adminadmin", null, null, null, null);
			assertTrue(result, result.contains("IWNH1000I"));
		}
		// The lookup runs only after both additions have returned their success key.
		a = CSM.getXivHwMgr().findXIVHardwareClient("1300101");
		b = CSM.getXivHwMgr().findXIVHardwareClient("1300102");
		// Each listener unpacks the bulk event's array into the queue, so assertEvent deals with
		// one group, pair or snap group event at a time.
		EventService.register(ConsistencyGroupBulkEvent.class, null, (CSMEvent event) -> events
				.addAll(Arrays.asList(((ConsistencyGroupBulkEvent) event).getGroupEvents())));
		EventService.register(PairStateChangeBulkEvent.class, null, (CSMEvent event) -> events
				.addAll(Arrays.asList(((PairStateChangeBulkEvent) event).getPairEvents())));
		EventService.register(XIVSnapGroupBulkEvent.class, null, (CSMEvent event) -> events
				.addAll(Arrays.asList(((XIVSnapGroupBulkEvent) event).getSnapGroupEvents())));
	}

	/**
	 * Polls up to 10 seconds for each next event and renders it as text, returning on the first
	 * text that starts with the expected prefix. A prefix such as "DEACTIVATED 1300101:" matches
	 * the deactivation of any group on that system. The wait only ends when 10 seconds pass with
	 * no event at all; the failure message then lists every text seen.
	 */
	private static void assertEvent(String expected) throws InterruptedException
	{
		List<String> seen = new ArrayList<String>();
		for (Object event; (event = events.poll(10, TimeUnit.SECONDS)) != null;)
		{
			// Snap group events render as type and name, pair events as "PAIR", the source element
			// ID and the pair state, and anything else is cast as a consistency group event,
			// rendering its event type and group.
			String text = event instanceof XIVSnapGroupEvent ? ((XIVSnapGroupEvent) event).getType() + " "
					+ ((XIVSnapGroupEvent) event).getSnapGroupName() : event instanceof PairStateChangeEvent ? "PAIR "
					+ ((PairStateChangeEvent) event).getCurrentRelationship().getSource().getElementID() + " "
					+ ((PairStateChangeEvent) event).getCurrentRelationship().getPairState() : ((XIVConsistencyGroupEvent) event)
					.getConsistencyGroupEventType() + " " + ((ConsistencyGroupEvent) event).getConsistencyGroup();
			if (text.startsWith(expected))
			{
				return;
			}
			seen.add(text);
		}
		fail(expected + " not in " + seen);
	}

	@Test
	public void addedSystemShowsItsVolumesInTheCatalog() throws Exception
	{
		String listed = new HardwareService().queryHardwareMappings("XIV");
		assertTrue(listed, listed.contains("xiv_a") && listed.contains("xiv_b"));
		List<String> volumes = new ArrayList<String>();
		// The catalog fills after the system is added, so this retries every 200 ms for up to 10
		// seconds until four volumes are found; the list is cleared each pass so entries are not
		// counted twice.
		for (long end = System.currentTimeMillis() + 10000; volumes.size() < 4 && System.currentTimeMillis() < end; Thread.sleep(200))
		{
			volumes.clear();
			// The mask selects volumes whose nicknames begin with b_vol, which belong only to the
			// second system.
			ElementCatalogResult result = ECMgr.getInstance().getVolumeElementsWithMask(null, "b_vol%");
			// A null entity array, seen before the catalog holds a match, is treated as empty.
			for (Object entity : result.getEntities() == null ? new Object[0] : result.getEntities())
			{
				volumes.add(((Element) entity).getElementID() + "=" + ((Element) entity).getNickname());
			}
		}
		// Expects element IDs 1 to 4 of system 1300102 with nicknames b_vol0 to b_vol3, in that
		// order.
		assertEquals("[XIV:VOL:1300102:1=b_vol0, XIV:VOL:1300102:2=b_vol1, XIV:VOL:1300102:3=b_vol2, XIV:VOL:1300102:4=b_vol3]",
				volumes.toString());
	}

	@Test
	public void systemsReachTheGuiDiscoveryAsXIVSystemsAtTheAddressGiven() throws Exception
	{
		List<String> connections = new ArrayList<String>();
		// Each system's primary node connection identifier is read; the expected list holds the
		// two loopback addresses in the order the systems were added.
		for (StorageSystem system : CSM.getXivHwMgr().getStorageSystemsWithRemoteInfo())
		{
			// as the GUI's hardware discovery reads them
			connections.add(((XIV) system).getXIVServerConfig().getPrimaryNodeConnection().getIdentifier());
		}
		assertEquals("[127.0.0.1, 127.0.0.2]", connections.toString());
	}

	@Test
	public void mirroredGroupSynchronizesItsVolumesAndReportsItsDeactivation() throws Exception
	{
		// The same group name is created on both systems, then the group mirror is linked to xiv_b
		// and activated before any volume is mirrored or added to the group.
		XIVConsistencyGroup primary = new XIVConsistencyGroup("1300101", "mmjob");
		assertEquals("IWNH1000I", a.createConsistencyGroup(primary, "pool_a").getMsgKey());
		assertEquals("IWNH1000I", b.createConsistencyGroup(new XIVConsistencyGroup("1300102", "mmjob"), "pool_b").getMsgKey());
		assertEquals("IWNH1000I", a.createConsistencyGroupMirror("mmjob", "mmjob", "xiv_b").getMsgKey());
		assertEquals("IWNH1000I", a.activateConsistencyGroupMirror("mmjob").getMsgKey());
		List<String> sources = Arrays.asList("a_vol0", "a_vol1");
		assertEquals("IWNH1000I", a.createVolumeMirrors(sources, Arrays.asList("b_vol0", "b_vol1"), "xiv_b").getMsgKey());
		assertEquals("IWNH1000I", a.activateVolumeMirrors(sources).getMsgKey());
		// Waits for the pair event of source volume XIV:VOL:1300101:2 in state Prepared; the
		// earlier pair events polled on the way are discarded.
		assertEvent("PAIR XIV:VOL:1300101:2 Prepared");
		assertEquals("IWNH1000I", a.addVolumes(primary, sources).getMsgKey());
		XIVMirror mirror = a.queryConsistencyGroupMirror("mmjob").getMirror();
		assertEquals(XIVSyncState.Synchronized, mirror.getSyncState());
		assertEquals(XIVMirrorRole.Master, mirror.getCurrentRole());
		// The secondary group holds both mirrored target volumes once the source volumes join the
		// primary group.
		assertEquals(2, b.queryVolumes(new XIVConsistencyGroup("1300102", "mmjob")).getVolumes().size());
		// Queries the pair by source and target volume IDs, both volume 1 of their systems; its
		// state is Prepared.
		Relationship<?, ?>[] pairs = a.queryRemoteCopyRelationships(
				new XIVVolumeIdentification[] { new XIVVolumeIdentification("XIV:VOL:1300101:1") },
				new XIVVolumeIdentification[] { new XIVVolumeIdentification("XIV:VOL:1300102:1") }).getTheRelationships();
		assertEquals("Prepared", pairs[0].getPairState());
		assertEquals("IWNH1000I", a.deactivateConsistencyGroupMirror("mmjob").getMsgKey());
		// Deactivation shows in the mirror query right away, while the DEACTIVATED event may still
		// arrive later through the queue.
		assertTrue(!a.queryConsistencyGroupMirror("mmjob").getMirror().isActive());
		assertEvent("DEACTIVATED 1300101:");
	}

	@Test
	public void snapGroupOfAGroupHoldsASnapshotPerVolumeUntilDeleted() throws Exception
	{
		XIVConsistencyGroup group = new XIVConsistencyGroup("1300101", "snapjob");
		assertEquals("IWNH1000I", a.createConsistencyGroup(group, "pool_a").getMsgKey());
		// the session drivers retry under another name on this return code
		assertEquals("CONS_GROUP_NAME_EXISTS", a.createConsistencyGroup(group, "pool_a").getStringReturnCode());
		assertEquals("IWNH1000I", a.addVolumes(group, Arrays.asList("a_vol2", "a_vol3")).getMsgKey());
		assertEquals("IWNH1000I", a.createSnapGroup(group).getMsgKey());
		// A snap group of a group with two volumes is one snap group; its queried name is what the
		// CREATED event must carry.
		Collection<XIVSnapGroup> snapGroups = a.querySnapGroups(group).getSnapGroups();
		assertEquals(1, snapGroups.size());
		XIVSnapGroup snapGroup = snapGroups.iterator().next();
		assertEvent("CREATED " + snapGroup.getName());
		// The snap group puts one snapshot on a_vol2, and deleting the snap group removes that
		// snapshot again.
		assertEquals(1, a.querySnapshots("a_vol2").getSnapshots().size());
		assertEquals("IWNH1000I", a.restoreSnapGroup(snapGroup).getMsgKey());
		assertEquals("IWNH1000I", a.deleteSnapGroup(snapGroup).getMsgKey());
		assertEquals(0, a.querySnapGroups(group).getSnapGroups().size());
		assertEquals(0, a.querySnapshots("a_vol2").getSnapshots().size());
	}
}
