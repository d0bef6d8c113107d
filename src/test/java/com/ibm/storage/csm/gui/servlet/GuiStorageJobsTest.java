/*
 * Drives storage connection, storage system, volume protection, PST copier and host jobs through
 * the GUI dispatcher of the server that GuiJobsTest starts. All requests use one session, signed
 * on as csmadmin during class setup. The command helper wraps name/value pairs as a command, reads
 * the task id from the first answer and polls the query request until the task completes, then
 * answers only the task's messages. await polls any request until a text appears or disappears.
 * Both helpers try at most 300 times, 100 ms apart. Each test removes the connections it adds, so
 * the next test starts without them.
 */
package com.ibm.storage.csm.gui.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.base.ess.PathFlags;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.api.HardwareService;
import com.ibm.csm.server.hw.ess.ESSManager;
import com.ibm.storage.ess.ni.application.fastccw.ZOSHostAgent;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.PrivilegedExceptionAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The GUI's storage system, volume and PST copier jobs through the dispatcher, against the device
 * stand-ins: a command answers its task, which is polled with the query request. The tests run
 * by name, the first while its connection is the only one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuiStorageJobsTest
{
	/**
	 * The cache key of the volume protection table. It is used to read the table's rows, to select
	 * among them, and to name the table that protectVolumes acts on.
	 */
	private static final String TABLE = "volumeProtectioncsmadmin";

	/**
	 * Set in class setup and shared by every test, so all requests run as csmadmin.
	 */
	private static HttpSession session;

	@BeforeClass
	public static void start() throws Exception
	{
		GuiJobsTest.start();
		session = GuiJobsTest.session();
		assertNull(GuiJobsTest.filter(GuiJobsTest.request(session, "j_username", "csmadmin", "j_password", GuiJobsTest.PASSWORD)));
	}

	@AfterClass
	public static void stop()
	{
		GuiJobsTest.stop();
	}

	private static String get(String... parameters) throws Exception
	{
		return GuiJobsTest.dispatch(session, parameters);
	}

	/** Runs the command and answers the messages of its task once it completed. */
	private static String command(String... parameters) throws Exception
	{
		// Puts cmd=command in front of the given name/value pairs.
		String[] all = new String[parameters.length + 2];
		all[0] = "cmd";
		all[1] = "command";
		System.arraycopy(parameters, 0, all, 2, parameters.length);
		String started = get(all);
		// The first answer must name a task with status false; its digits are the id polled below.
		Matcher id = Pattern.compile("<command id=\"(\\d+)\" status=\"false\"").matcher(started);
		assertTrue(started, id.find());
		// 300 polls 100 ms apart allow about 30 seconds. The sleep sits in the loop update, so it
		// runs after each miss.
		for (int i = 0; i < 300; i++, Thread.sleep(100))
		{
			String xml = get("cmd", "query", "id", id.group(1));
			if (xml.contains("<data><command id=\"" + id.group(1) + "\" status=\"true\""))
				return xml.substring(xml.indexOf("<messages>"), xml.indexOf("</messages>"));
		}
		throw new AssertionError("task " + id.group(1) + " did not complete");
	}

	/** @return the page once it holds (or no longer holds) the text */
	private static String await(boolean holds, String text, String... parameters) throws Exception
	{
		String xml = get(parameters);
		// Up to 300 more tries, 100 ms apart. If the wait runs out, the assert fails with the last
		// page as its message.
		for (int i = 0; i < 300 && xml.contains(text) != holds; i++, Thread.sleep(100))
			xml = get(parameters);
		assertEquals(xml, holds, xml.contains(text));
		return xml;
	}

	/** @return the rows of the volume protection table, after the selection change */
	private static String protectionTable(String... selection) throws Exception
	{
		// Rows 0 to 10 sorted on column 0. The final pair selects the given value, or holds null
		// when no value is given.
		String[] parameters = { "cmd", "cachedTableRequest", "cachedTableRequest", TABLE, "start", "0", "stop", "10", "primSortCol", "0",
				"secSortCol", "-1", "sortDir", "1", "init", "false", "selected", selection.length == 0 ? null : selection[0] };
		// With no selection, copyOf keeps all but the last two entries, so the selected pair with
		// its null value is never sent.
		return get(selection.length == 0 ? java.util.Arrays.copyOf(parameters, parameters.length - 2) : parameters);
	}

	@Test
	public void aDegradedHmcThatIsTheOnlyConnectionRatesAWarning() throws Exception
	{
		assertTrue(command("type", "addHMCDevice", "cluster0IP", "127.0.0.4", "cluster0UserName", "admin", "cluster0Password", "passw0rd",
				"cluster1IP", "192.0.2.1", "cluster1UserName", "admin", "cluster1Password", "passw0rd").contains("IWNH1000I"));
		// With this the only connection and one cluster unreachable, health must show a WARNING
		// local status.
		await(true, "localConnStatus=\"WARNING\"", "cmd", "getHealth");
		// Removes the connection so later tests start without it.
		assertTrue(command("type", "removeStorageConnection", "connectionName", "127.0.0.4").contains("IWNH1000I"));
	}

	@Test
	public void anHmcConnectionTakesTheAddressesItIsUpdatedWith() throws Exception
	{
		assertTrue(command("type", "addHMCDevice", "cluster0IP", "127.0.0.5", "cluster0UserName", "admin", "cluster0Password", "passw0rd",
				"cluster1IP", "127.0.0.6").contains("IWNH1000I"));
		// The connection is listed under its first cluster address.
		await(true, "<Connection name=\"127.0.0.5\"", "cmd", "ServerDetails");
		// a move the HMC client refuses changes nothing
		assertTrue(command("type", "updateHMCConnection", "connectionName", "127.0.0.5", "cluster0IP", "127.0.0.5", "cluster0UserName",
				"hmcuser5", "cluster0Password", "", "cluster1IP", "127.0.0.7").contains("IWNH1215E"));
		// A refresh of the box must still succeed after the refused update.
		assertTrue(command("type", "refreshStorageDevice", "device", "DS8000:BOX:2107.FA121").contains("IWNH1000I"));
		assertTrue(command("type", "updateHMCConnection", "connectionName", "127.0.0.5", "cluster0IP", "127.0.0.8", "cluster0UserName",
				"admin", "cluster0Password", "passw0rd", "cluster1IP", "127.0.0.7").contains("IWNH1000I"));
		String details = await(true, "primaryHMCip=\"127.0.0.8\" secondaryHMCip=\"127.0.0.7\" secondaryHMCState=\"Connected\"", "cmd",
				"getConnectionDetails", "connectionName", "127.0.0.8");
		// Counts matches of the text by splitting on it. Split leaves one more piece than there
		// are matches, so 3 matches give 4 pieces, and 4 - 1 = 3. Trailing empty pieces are
		// dropped, so a match at the very end is not counted.
		assertEquals(details, 3, details.split("cluster0State=\"Connected\" cluster0Status=\"Connected\" cluster1State=\"Connected\"").length - 1);
		assertTrue(command("type", "removeStorageConnection", "connectionName", "127.0.0.8").contains("IWNH1000I"));
	}

	@Test
	public void storageSystemsAreAddedListedLocatedRefreshedProtectedAndRemoved() throws Exception
	{
		// A wrong password is refused with IWNH1408E. The same address is then added by
		// addHMCDevice and, with the right password, by addSVCStorageDevice.
		assertTrue(command("type", "addSVCStorageDevice", "cluster0IP", "127.0.0.1", "cluster0UserName", "admin", "cluster0Password", "wrong")
				.contains("IWNH1408E"));
		assertTrue(command("type", "addHMCDevice", "cluster0IP", "127.0.0.1", "cluster0UserName", "admin", "cluster0Password", "passw0rd")
				.contains("IWNH1000I"));
		assertTrue(command("type", "addSVCStorageDevice", "cluster0IP", "127.0.0.1", "cluster0UserName", "admin", "cluster0Password",
				"passw0rd").contains("IWNH1000I"));
		await(true, "name=\"SVC:CLUSTER:SVC_A\"", "cmd", "getStorageSystemOverview");
		await(true, "name=\"DS8000:BOX:2107.FA121\"", "cmd", "getStorageSystemOverview", "deviceType", "ESS");
		// Lists of LSS and volumes, asked by name, show that the box's contents were loaded.
		assertTrue(get("cmd", "getLSSList", "device", "DS8000:BOX:2107.FA121").contains("<Subsystem name=\"DS8000:2107.FA121:LSS:10\""));
		assertTrue(get("cmd", "getVolumesInLSS", "lss", "DS8000:2107.FA121:LSS:20").contains("<Volume name=\"DS8000:2107.FA121:VOL:2003\""));

		assertTrue(command("type", "modifyLocation", "device", "SVC:CLUSTER:SVC_A", "location", "SiteA").contains("IWNH1000I"));
		assertTrue(get("cmd", "getStorageSystemDetails", "device", "SVC:CLUSTER:SVC_A").contains("location=\"SiteA\""));
		// An unknown device answers IWNG3003E instead of details.
		assertTrue(get("cmd", "getStorageSystemDetails", "device", "SVC:CLUSTER:NONE").contains("IWNG3003E"));
		assertTrue(command("type", "refreshStorageDevice", "device", "DS8000:BOX:2107.FA121").contains("IWNH1000I"));

		// the protected volumes of the match are selected in its table; the selection is protected
		assertTrue(get("cmd", "matchVolumesWithFilter", "ids", "SVC:CLUSTER:SVC_A", "filter", "a_vd0").contains("key=\"" + TABLE + "\""));
		// Finds the selectValue of the row whose first column is volume 0 of SVC_A.
		Matcher row = Pattern.compile("selectValue=\"(\\d+)\" ><col num=\"0\" ><Role volume=\"SVC:VOL:SVC_A:0\"").matcher(protectionTable());
		assertTrue(row.find());
		// That value is selected and protectVolumes runs on the table; the match is run again to
		// reload the table.
		protectionTable(row.group(1));
		command("type", "protectVolumes", "tableKey", TABLE);
		get("cmd", "matchVolumesWithFilter", "ids", "SVC:CLUSTER:SVC_A", "filter", "a_vd0");
		// The row now shows as selected. The second selection uses the value with a leading colon,
		// and after protectVolumes no row reads selected.
		row = Pattern.compile("selected=\"true\" disabled=\"false\" selectValue=\"(\\d+)\" ><col num=\"0\" ><Role volume=\"SVC:VOL:SVC_A:0\"")
				.matcher(protectionTable());
		assertTrue(row.find());
		protectionTable(":" + row.group(1));
		command("type", "protectVolumes", "tableKey", TABLE);
		get("cmd", "matchVolumesWithFilter", "ids", "SVC:CLUSTER:SVC_A", "filter", "a_vd0");
		assertFalse(protectionTable().contains("selected=\"true\""));

		// The system and then its connection are removed, and each removal must show in its view
		// before the next step.
		assertTrue(command("type", "removeStorageSystem", "device", "SVC:CLUSTER:SVC_A").contains("IWNH1000I"));
		await(false, "name=\"SVC:CLUSTER:SVC_A\"", "cmd", "getStorageSystemOverview");
		assertTrue(command("type", "removeStorageConnection", "connectionName", "127.0.0.1").contains("IWNH1000I"));
		await(false, "<Connection name=\"127.0.0.1\"", "cmd", "ServerDetails");

		assertTrue(command("type", "addXIVStorageConnection", "cluster0IP", "127.0.0.1", "cluster0UserName", "admin", "cluster0Password",
				"adminadmin").contains("IWNH1000I"));
		await(true, "name=\"XIV:BOX:1300101\"", "cmd", "getStorageSystemOverview", "deviceType", "XIV");
		assertTrue(get("cmd", "getLSSList", "device", "XIV:BOX:1300101").contains("XIV:POOL:1300101:1"));
	}

	@Test
	public void thePstCopierSendsTheHeatMapOfTheBoxesItIsGiven() throws Exception
	{
		assertTrue(command("type", "addHMCDevice", "cluster0IP", "127.0.0.2", "cluster0UserName", "admin", "cluster0Password", "passw0rd")
				.contains("IWNH1000I"));
		// a Metro Mirror pair from 2107.FA121 to 2107.FA122, whose heat map the copier sends
		Subject admin = new Subject();
		admin.getPrincipals().add(new CSMPrincipal("csmadmin"));
		// A path between the two boxes is set up first and then a pair over it, each as csmadmin;
		// both must answer IWNH1000I.
		Subject.doAs(admin, (PrivilegedExceptionAction<Void>) () -> {
			ESSManager ess = CSM.getEssHwMgr();
			ESSPathIdentification path = new ESSPathIdentification("2107.FA121", 0xFF10, 0x10, "2107.FA122", 0xFE10, 0x10);
			path.setSourceWWNN("5005076303FFC121");
			path.setTargetWWNN("5005076303FFC122");
			path.setPathPorts(new int[] { 0x30 }, new int[] { 0x30 });
			assertEquals("IWNH1000I", ess.pathCommand(new PathFlags(1, new int[] { 901 }), path).getMsgKey());
			assertEquals("IWNH1000I", ess.pprcCommand(new PPRCFlags(1, new int[] { 7 }), "2107.FA121", 0x10, 0xFF10, new int[] { 5 },
					"2107.FA122", 0x10, 0xFE10, new int[] { 5 }).getMsgKey());
			return null;
		});
		// Waits until the overview lists the second box before the boxes are given to the copier.
		await(true, "name=\"DS8000:BOX:2107.FA122\"", "cmd", "getStorageSystemOverview");

		// Both boxes go in one comma-separated ids value.
		assertTrue(command("type", "addSystemToPSTCopier", "ids", "DS8000:BOX:2107.FA121,DS8000:BOX:2107.FA122").contains("IWNH1770I"));
		assertTrue(command("type", "enablePSTCopier").contains("IWNH1768I"));
		assertTrue(get("cmd", "getAdministrationInfo").contains("pstCopierEnabled=\"true\""));
		String details = get("cmd", "getStorageSystemDetails", "device", "DS8000:BOX:2107.FA121");
		// Up to 100 rounds, 200 ms apart. Each round runs the copier's work step directly and
		// rereads the details until one transfer is counted.
		for (int i = 0; i < 100 && !details.contains("transfers=\"1\""); i++, Thread.sleep(200))
		{
			// as the scheduler runs the status check
			CSM.getPSTCopierManager().work();
			details = get("cmd", "getStorageSystemDetails", "device", "DS8000:BOX:2107.FA121");
		}
		// The source box must report one target, none failed and one transfer.
		assertTrue(details, details.contains("<pstCopier capable=\"true\" enabled=\"true\" status=\"Connected\" targets=\"1\" targetsFailed=\"0\" transfers=\"1\""));

		// Removing the second box leaves it shown as not enabled; the copier is then disabled as a
		// whole.
		assertTrue(command("type", "removeSystemFromPSTCopier", "device", "DS8000:BOX:2107.FA122").contains("IWNH1771I"));
		assertTrue(get("cmd", "getStorageSystemDetails", "device", "DS8000:BOX:2107.FA122").contains("<pstCopier capable=\"true\" enabled=\"false\""));
		assertTrue(command("type", "disablePSTCopier").contains("IWNH1764I"));
		assertTrue(get("cmd", "getAdministrationInfo").contains("pstCopierEnabled=\"false\""));
	}

	@Test
	public void zosConnectionStopsReachingTheBoxByTheNameTheGuiLists() throws Exception
	{
		String candidate = "<data><StorageSystem name=\"DS8000:BOX:2107.FA121\"";
		// Port 0 on loopback with a backlog of 50 lets the system pick the port that the host is
		// added with.
		ServerSocket agent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// The agent on that socket takes the user and password that addHostSystem sends below.
		ZOSHostAgent.start(agent, "CSMUSER", "zpw", "SYSA", "PLEXA");
		try
		{
			command("type", "addHostSystem", "hostType", "ZOS_IP", "ip", "127.0.0.1", "port", String.valueOf(agent.getLocalPort()), "userName",
					"CSMUSER", "password", "zpw");
			// Once the host is connected, the box is offered as a candidate. Adding it removes it
			// from the candidates and creates a ZOS:UNIQUENAME connection, whose name is read from
			// the server details.
			await(true, candidate, "cmd", "getZOSCandidates");
			assertTrue(command("type", "addZOSCandidates", "ids", "DS8000:BOX:2107.FA121").contains("IWNG4012I"));
			await(false, candidate, "cmd", "getZOSCandidates");
			Matcher zos = Pattern.compile("<Connection name=\"(ZOS:UNIQUENAME:\\d+)\"").matcher(
					await(true, "<Connection name=\"ZOS:UNIQUENAME:", "cmd", "ServerDetails"));
			assertTrue(zos.find());

			// Removing the box from that connection makes it a candidate again. A box the
			// connection does not reach is refused with IWNH1204E.
			assertTrue(command("type", "removeZOSStorageSystem", "device", "DS8000:BOX:2107.FA121", "connectionName", zos.group(1))
					.contains("IWNH1000I"));
			await(true, candidate, "cmd", "getZOSCandidates");
			assertTrue(command("type", "removeZOSStorageSystem", "device", "DS8000:BOX:2107.FA999", "connectionName", zos.group(1))
					.contains("IWNH1204E"));
		}
		finally
		{
			// Closed in finally, even on failure, so the agent's port is freed.
			agent.close();
		}
	}

	@Test
	public void svcPasswordIsChangedAtTheAddressItsConnectionShows() throws Exception
	{
		String svc = "SVC:CLUSTER:SVC_A";
		assertTrue(command("type", "addSVCStorageDevice", "cluster0IP", "127.0.0.1", "cluster0UserName", "admin", "cluster0Password",
				"passw0rd").contains("IWNH1000I"));
		// Added without a port, the connection shows its address with :22.
		assertTrue(get("cmd", "getConnectionDetails", "connectionName", svc).contains("ip=\"127.0.0.1:22\""));
		// The update's own answer is not checked; the wrong password must leave the connection
		// Disconnected, which is read from its details.
		command("type", "updateSVCDirectConnection", "connectionName", svc, "cluster0IP", "127.0.0.1", "cluster0UserName", "admin",
				"cluster0Password", "wrong");
		await(true, "localConnectionState=\"Disconnected\"", "cmd", "getConnectionDetails", "connectionName", svc);
		assertTrue(command("type", "updateSVCDirectConnection", "connectionName", svc, "cluster0IP", "127.0.0.1:22", "cluster0UserName",
				"admin", "cluster0Password", "passw0rd").contains("IWNH1000I"));
		// Giving the address with :22 and the right password reconnects it.
		await(true, "localConnectionState=\"Connected\"", "cmd", "getConnectionDetails", "connectionName", svc);
		assertTrue(command("type", "removeStorageConnection", "connectionName", svc).contains("IWNH1000I"));
		// added over REST without the port, it is the same address as the GUI's host:22
		assertTrue(new HardwareService().addHardwareMapping("SVC", "127.0.0.1", null, "admin", "passw0rd", null, null, null, null)
				.contains("IWNH1000I"));
		// This time the shown address has no port.
		await(true, "ip=\"127.0.0.1\"", "cmd", "getConnectionDetails", "connectionName", svc);
		assertTrue(command("type", "updateSVCDirectConnection", "connectionName", svc, "cluster0IP", "127.0.0.1:22", "cluster0UserName",
				"admin", "cluster0Password", "passw0rd").contains("IWNH1000I"));
		assertTrue(command("type", "addSVCStorageDevice", "cluster0IP", "127.0.0.1", "cluster0UserName", "admin", "cluster0Password",
				"passw0rd").contains("IWNH1206E"));
		assertTrue(command("type", "removeStorageConnection", "connectionName", svc).contains("IWNH1000I"));
	}

	@Test
	public void aHostSystemWhosePortIsNoNumberIsRefused() throws Exception
	{
		// A port that is not a number fails the task with IWNG9998E.
		assertTrue(command("type", "addHostSystem", "hostType", "AIX", "ip", "127.0.0.1", "port", "x").contains("IWNG9998E"));
	}
}
