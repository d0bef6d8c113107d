package com.ibm.csm.server.ha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.csm.common.HAConstants;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.events.HaOverviewEvent;
import com.ibm.csm.common.results.query.HAStatusResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.HaDBCmdHandler;
import com.ibm.csm.server.ha.msg.HaMessage;
import com.ibm.csm.server.ha.msg.HaSyncFailureMsg;
import com.ibm.csm.server.user.RunningServer;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HA state of a server, from behind the HA licence check (which no key here passes): the HA
 * configuration restored at construction, a standby restored at its start, and a failed first sync.
 */
public class HaServerMgrTest implements HAConstants
{
	@BeforeClass
	public static void start() throws Exception
	{
		File etc = new File(System.getProperty("basedir", "../.."), "etc");
		CSMConfiguration.set("communications.haKeyStore", new File(etc, "csmKeyStore.jks").getPath());
		CSMConfiguration.set("communications.haTrustStore", new File(etc, "csmTrust.jks").getPath());
		RunningServer.start("ha");
	}

	/**
	 * A server whose HA configuration names its active server comes up again as its standby,
	 * disconnected, and processes no updates.
	 */
	@Test
	public void aRestartedStandbyKeepsItsRoleAndActiveServer() throws Exception
	{
		HaDBCmdHandler.deleteAllHaConfigEntriesExceptLocalServer();
		HaDBCmdHandler.createHaConfig(new HAServerInfo("active-server", "127.0.0.1", SERVER_ROLE_ACTIVE, 9561, 9559));
		HaServerMgr restarted = new HaServerMgr(CSM.getHaManager(), "standby-server", "127.0.0.1");
		assertFalse(restarted.isActive());
		assertFalse(restarted.canLocalProcessUpdates());
		HAServerInfo active = restarted.getHAStatus().getServerInfo()[0];
		assertEquals("active-server", active.getServerHostName());
		assertEquals(HA_STATE_DISCONNECTED, active.getHaState());
	}

	/**
	 * A server whose HA configuration names its active server is stopped, comes up again as that
	 * server's standby, and stops (in a JVM of its own: the server of this one is active).
	 */
	@Test
	public void aStandbyRestoredAtItsStartStops() throws Exception
	{
		File folder = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "standby").toFile();
		assertEquals("active stopped", serverOfItsOwnJvm(folder, "first"));
		assertEquals("standby stopped", serverOfItsOwnJvm(folder, "again"));
	}

	/** Runs main in a JVM of its own on the database folder and answers the last line it printed. */
	private static String serverOfItsOwnJvm(File folder, String start) throws Exception
	{
		File out = new File(folder, start + ".out");
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), HaServerMgrTest.class.getName(), folder.getPath(), start)
				.redirectErrorStream(true).redirectOutput(out).start();
		try
		{
			assertTrue(server.waitFor(2, TimeUnit.MINUTES));
		}
		finally
		{
			server.destroyForcibly();
		}
		List<String> lines = Files.readAllLines(out.toPath());
		return lines.get(lines.size() - 1);
	}

	/**
	 * A server in a JVM of its own on the database folder args[0]: it starts, names an active
	 * server in its HA configuration on its first start (args[1] "first"), stops and prints its
	 * role.
	 */
	public static void main(String[] args) throws Exception
	{
		System.setProperty("derby.system.home", args[0]);
		CSMConfiguration.set("communications.port", "0");
		CSMConfiguration.set("communications.haPort", "0");
		try
		{
			CSM.getCSM().startup();
			boolean active = CSM.getHaManager().isActive();
			if (args[1].equals("first"))
			{
				HaDBCmdHandler.createHaConfig(new HAServerInfo("active-server", "127.0.0.1", SERVER_ROLE_ACTIVE, 9561, 9559));
			}
			CSM.getCSM().shutdown();
			System.out.println(active ? "active stopped" : "standby stopped");
		}
		finally
		{
			System.exit(0);
		}
	}

	/**
	 * A standby whose first sync fails makes the active server close the connection with the
	 * failure; the active server reports the lost connection in its HA status and posts the HA
	 * state as it changes.
	 */
	@Test(timeout = 60000)
	public void aFailedSyncClosesTheConnection() throws Exception
	{
		final BlockingQueue<HaOverviewEvent> events = new LinkedBlockingQueue<HaOverviewEvent>();
		EventService.register(HaOverviewEvent.class, null, new InternalEventListener() {
			public void event(CSMEvent event)
			{
				events.add((HaOverviewEvent) event);
			}
		});
		HaServerMgr serverMgr = CSM.getHaManager().getServerMgr();
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket standby = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
				Socket active = listener.accept())
		{
			standby.setSoTimeout(20000);
			ObjectOutputStream toActive = new ObjectOutputStream(standby.getOutputStream());
			toActive.flush();
			ObjectOutputStream activeOut = new ObjectOutputStream(active.getOutputStream());
			activeOut.flush();
			ObjectInputStream activeIn = new ObjectInputStream(active.getInputStream());
			ObjectInputStream fromActive = new ObjectInputStream(standby.getInputStream());
			serverMgr.connectServerAsStandby(new HAServerInfo("standby-server", "127.0.0.1", SERVER_ROLE_STANDBY, 9561,
					9559), active, activeIn, activeOut);
			assertEquals(new HaMessage(HaMessage.MESSAGE_ACTIVE_ALLOW_STANDBY), fromActive.readObject());
			assertEquals(new HaMessage(HaMessage.MESSAGE_ACTIVE_READY_FOR_SYNC), fromActive.readObject());
			toActive.writeObject(new HaSyncFailureMsg(false, HaSyncFailureMsg.REASON_CODE_STANDBY_SQL_UPDATE_FAILED));
			toActive.flush();
			HaMessage failure = (HaMessage) fromActive.readObject();
			assertEquals(HaMessage.MESSAGE_ACTIVE_SYNC_FAILURE, failure.getMessage());
			assertEquals(HaSyncFailureMsg.REASON_CODE_STANDBY_SQL_UPDATE_FAILED, failure.getReasonCode());
			assertEquals(-1, standby.getInputStream().read());
		}
		assertEquals("Connected", events.poll(20, TimeUnit.SECONDS).getHaStatus());
		HaOverviewEvent lost = events.poll(20, TimeUnit.SECONDS);
		assertEquals("Disconnected", lost.getHaStatus());
		assertTrue(lost.isActive() && lost.didStatusChange() && lost.didConnError());
		assertEquals("standby-server", lost.getRemoteServerHostName());
		HAStatusResult status = serverMgr.getHAStatus();
		assertEquals(HA_STATE_DISCONNECTED, status.getServerInfo()[0].getHaState());
		assertEquals("IWNR3090E", status.getErrorInfo().getMsgKey());
	}

	/**
	 * A peer on the HA port is read no further than its connection parcel before its connection is
	 * established: an object of another class sent first is refused unread, and the parcel of a
	 * server is read and answered (here with the refusal of the licence check).
	 */
	@Test(timeout = 60000)
	public void aPeerIsReadNoFurtherThanItsConnectionParcel() throws Exception
	{
		sendToHaPort(new RunningServer.Stranger());
		assertFalse(RunningServer.Stranger.read);
		assertEquals(HaMessage.MESSAGE_INVALID_HA_LICENSE, sendToHaPort(new HaConnEstParcel("peer-server", 268435456,
				"peer-heartbeat", 0, 9559)));
	}

	/** Sends an object to the HA port with the socket of a HA peer and answers the message read back. */
	private static int sendToHaPort(Object first) throws Exception
	{
		Field servSock = HaManager.class.getDeclaredField("servSock");
		servSock.setAccessible(true);
		Method peerSockets = HaManager.class.getDeclaredMethod("getClientSSLSocketFactory");
		peerSockets.setAccessible(true);
		try (Socket peer = ((SocketFactory) peerSockets.invoke(null)).createSocket(InetAddress.getLoopbackAddress(),
				((ServerSocket) servSock.get(CSM.getHaManager())).getLocalPort()))
		{
			peer.setSoTimeout(20000);
			ObjectOutputStream out = new ObjectOutputStream(peer.getOutputStream());
			out.writeObject(first);
			out.flush();
			return ((HaMessage) new ObjectInputStream(peer.getInputStream()).readObject()).getMessage();
		}
	}
}
