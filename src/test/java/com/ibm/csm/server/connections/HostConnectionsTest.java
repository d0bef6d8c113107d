/*
 * Starts a server and a host agent on a loopback socket with its own user and password, then adds
 * ZOS_IP connections to the agent through the connection service. The status of a connection
 * changes on another thread, so tests poll it before checking its effects on the hardware mapping.
 * Those effects are candidate storage systems, adding one to the host, a relationship query
 * through it and cleanup on removal. Other tests reconnect after an update, refuse a wrong
 * password and check that stored passwords stay apart when re-encrypted. All tests share one
 * server and agent, so each removes the connections it adds.
 */
package com.ibm.csm.server.connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.PasswordAuthentication;
import com.ibm.csm.common.connections.ZOSIPConnectionDescriptor;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSServerConfig;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.MigrateConnectionsDb;
import com.ibm.csm.server.RBPK;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.hw.ess.ESSManager;
import com.ibm.csm.server.user.RunningServer;
import com.ibm.schryption.Schryption;
import com.ibm.storage.ess.ni.application.fastccw.ZOSHostAgent;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A z/OS host (ZOS_IP) added as the GUI's AddHostSystemCommand adds it, against the z/OS host
 * agent stand-in, which sees the CKD volumes (LSS 20) of the HMC stand-in's boxes.
 */
public class HostConnectionsTest
{
	/**
	 * Bound to a free loopback port; add connects every descriptor to that port.
	 */
	private static ServerSocket agent;

	@BeforeClass
	public static void startServerAndHost() throws Exception
	{
		RunningServer.start("HostConnectionsTest");
		agent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// The agent is started on that socket with the user and password that add must match.
		ZOSHostAgent.start(agent, "CSMUSER", "zpw", "SYSA", "PLEXA");
	}

	@AfterClass
	public static void stopHost() throws Exception
	{
		// Only the agent's socket is closed; the server is left running.
		agent.close();
	}

	private static ConnectionDescriptor add(String password) throws Exception
	{
		// createUnresolved keeps the host as a string without a name lookup; only the password
		// differs between tests.
		return CSM.getConnectionService().add(new ZOSIPConnectionDescriptor(InetSocketAddress.createUnresolved("127.0.0.1",
				agent.getLocalPort()), new PasswordAuthentication("CSMUSER", password.toCharArray()))).getConnection();
	}

	/** The host's state changes reach the connection on a thread of their own. */
	private static void awaitStatus(ConnectionDescriptor host, ConnectionStatus status) throws InterruptedException
	{
		// Polls every 100 ms, up to 50 times (about 5 s), then asserts, so a timeout fails showing
		// the last status seen.
		for (int i = 0; i < 50 && host.getConnectionStatus() != status; i++)
		{
			Thread.sleep(100);
		}
		assertEquals(status, host.getConnectionStatus());
	}

	@Test
	public void zosHostIsAddedListedReachesItsBoxesAndIsRemoved() throws Exception
	{
		Connections service = CSM.getConnectionService();
		ConnectionDescriptor host = add("zpw");
		awaitStatus(host, ConnectionStatus.Connected);
		// One run of the monitor must leave the connection, as read back from the service, still
		// connected.
		new ConnectionMonitor(service).work();
		awaitStatus(service.get(host).getConnection(), ConnectionStatus.Connected);
		assertEquals(1, service.getAllZosIdentifiers().getAssociatedSessions().size());

		ESSManager ess = CSM.getEssHwMgr();
		ServerMappingResult candidates = ess.getCandidateZOSStorageSystems();
		// Three candidate systems before one is added to the host, two after it.
		assertEquals(3, candidates.getTheResults().length);
		String box = null;
		for (ServerMappingResult candidate : candidates.getTheResults())
		{
			String id = candidate.getServerConfig().getDeviceElementID();
			// The candidate whose element ID ends in 2107.FA121 is kept; box stays null if none
			// does.
			box = id.endsWith("2107.FA121") ? id : box;
		}
		assertEquals("IWNH1000I", ess.addStorageSystemToZOS(box).getMsgKey());
		assertEquals(2, ess.getCandidateZOSStorageSystems().getTheResults().length);
		ZOSServerConfig zos = null;
		for (ServerConfig config : ess.queryHardwareMapping().getServerConfig())
		{
			// The last ZOSServerConfig in the mapping is kept; it must belong to this host and
			// hold exactly the one added system.
			zos = config instanceof ZOSServerConfig ? (ZOSServerConfig) config : zos;
		}
		assertEquals(host.getID(), zos.getConnectionID());
		assertEquals(1, zos.getEssConfigs().length);

		// a query of the CKD volumes goes to the box as CCWs through the host
		RelationshipResult pairs = ess.queryPPRCRelationships("2107.FA121", 0x20, 0xFF20, new int[] { 0, 1 }, "2107.FA122",
				0x20, 0xFE20, new int[] { 0, 1 });
		// The query must succeed.
		assertEquals("IWNH1000I", pairs.getMsgKey());

		// Removing the connection must also take its ZOSServerConfig out of the mapping; the zero
		// count holds only if the other tests removed their connections too.
		service.remove(host);
		assertEquals(0, service.getAll().size());
		for (ServerConfig config : ess.queryHardwareMapping().getServerConfig())
		{
			assertTrue(!(config instanceof ZOSServerConfig));
		}
	}

	@Test
	public void zosHostConnectsAgainAfterItsConnectionIsUpdated() throws Exception
	{
		ConnectionDescriptor host = add("zpw");
		try
		{
			awaitStatus(host, ConnectionStatus.Connected);
			// After the update the connection must reach Connected again within the wait; the
			// finally block removes it even if that fails.
			CSM.getConnectionService().update(host);
			awaitStatus(host, ConnectionStatus.Connected);
		}
		finally
		{
			CSM.getConnectionService().remove(host);
		}
	}

	@Test
	public void wrongHostPasswordIsRefused() throws Exception
	{
		ConnectionDescriptor host = add("wrong");
		awaitStatus(host, ConnectionStatus.Disconnected);
		// The refusal reason must carry the expected message key.
		assertEquals("IWNR7038E", host.getLastReason().getMsgKey());
		CSM.getConnectionService().remove(host);
	}

	/** Two hosts (no system ID) keep their own passwords when the stored passwords are encrypted anew. */
	@Test
	public void reEncryptedHostPasswordsStayApart() throws Exception
	{
		// Both descriptors are only built into the persistent store and never connected, with the
		// same user, different ports and different passwords.
		ConnectionDescriptor first = ConnectionPersistentStore.build(new ZOSIPConnectionDescriptor(
				InetSocketAddress.createUnresolved("localhost", 1), new PasswordAuthentication("CSMUSER", "pw1".toCharArray())));
		ConnectionDescriptor second = ConnectionPersistentStore.build(new ZOSIPConnectionDescriptor(
				InetSocketAddress.createUnresolved("localhost", 2), new PasswordAuthentication("CSMUSER", "pw2".toCharArray())));
		// The same Schryption object is passed as both levels of the migration.
		Schryption level = new Schryption(RBPK.rbpkStr);
		DBCmdHandler db = new DBCmdHandler();
		try
		{
			assertTrue(MigrateConnectionsDb.initiate(db, level, level));
		}
		finally
		{
			// The DB handler is closed even when the migration throws.
			db.close();
		}
		// Passwords are read before removal, so the store is cleaned up before the assertions can
		// fail.
		String firstPassword = new String(ConnectionPersistentStore.get(first.getID()).getAuthentication().getPassword());
		String secondPassword = new String(ConnectionPersistentStore.get(second.getID()).getAuthentication().getPassword());
		ConnectionPersistentStore.remove(first.getID());
		ConnectionPersistentStore.remove(second.getID());
		assertEquals("pw1", firstPassword);
		assertEquals("pw2", secondPassword);
	}
}
