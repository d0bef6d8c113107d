/*
 * Runs an MMRules session with the OpenSwapOptions option through its life against an
 * OpenSwapHostDaemon run in this JVM. Before any test, the daemon is loaded with volumes from a
 * classpath resource and a keystore, and it is started on its own thread; the server is then
 * started and given one storage mapping. The first test connects the daemon, creates and starts
 * the session, then plays operator commands on the daemon while watching both the daemon's record
 * and the server's session state. Turning the option off must remove the session from the daemon.
 * The second test checks that a LOAD_TEST action loads no configuration. Both tests share the one
 * daemon, which is closed after the class.
 */
package com.ibm.csm.server.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ibm.csm.server.session.SessionRunner.*;

import aixhost.OpenSwapHostDaemon;

import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.OpenSwapConnection;
import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.rules.MMRules;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;

import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Open HyperSwap: a Metro Mirror session on the ESS stand-in with the Open HyperSwap option, made
 * from behind the licence gate, and an AIX host (the daemon stand-in, over TLS) added as the user
 * adds it.
 */
public class OpenSwapJobsTest
{
	/**
	 * Set once in setup and read by both tests and by the teardown.
	 */
	private static OpenSwapHostDaemon host;

	@BeforeClass
	public static void startServerHostAndHmc() throws Exception
	{
		// When the basedir property is set it gives the project folder; otherwise the folder two
		// levels above the working folder is used. Both keystores are read from its etc folder.
		File base = new File(System.getProperty("basedir", "../.."));
		CSMConfiguration.set("connection.aixhostconnection.jksfile", new File(base, "etc/aixhost.jks").getAbsolutePath());
		// Port 0 lets the system choose a free port, which the tests read back through getPort.
		host = new OpenSwapHostDaemon(0, new InputStreamReader(OpenSwapHostDaemon.class.getResourceAsStream("/aix-host-volumes.txt"),
				StandardCharsets.US_ASCII), new File(base, "etc/aixhostKeyStore.jks").getPath(), "CHANGE_ME");
		// The daemon serves on its own thread, so setup goes on to start the server while the
		// daemon listens.
		new Thread(host).start();
		start("openswap");
		// Setup stops here unless the mapping is added with IWNH1000I, so neither test runs
		// without it.
		assertEquals("IWNH1000I",
				CSM.getEssHwMgr().addHardwareMapping(new String[] { "127.0.0.1", "admin", "passw0rd", null, null }).getMsgKey());
	}

	@AfterClass
	public static void stopHost() throws Exception
	{
		host.close();
	}

	@Test
	public void sessionLoadsOnTheHostSwapsOnItsRequestAndIsPurged() throws Exception
	{
		// The daemon must read as Connected as soon as add returns; no wait is made for it.
		assertEquals(ConnectionStatus.Connected, CSM.getConnectionService()
				.add(new OpenSwapConnection(new InetSocketAddress("127.0.0.1", host.getPort()))).getConnection().getConnectionStatus());
		asAdmin(() -> {
			createSessionWithCopySet("ohs", new MMRules(), "DS8000:2107.FA121:VOL:1000", "DS8000:2107.FA122:VOL:1000");
			assertTrue(mgr().setOptions("ohs", new Options[] { new OpenSwapOptions(true, true) }).isSuccessful());
			run("ohs", "Start H1->H2");
			// Polls for up to 60000 ms until the daemon's first pair for the session, joined with
			// a space, names both volumes. An absent session reads as an empty string rather than
			// throwing.
			awaitEquals("configuration on the host", "2107.FA121.1000 2107.FA122.1000", 60000,
					() -> host.getSession("ohs") == null ? "" : String.join(" ", host.getSession("ohs").pairs.get(0)));

			// A disable with a reason asks the server about a state change. Its answer must be
			// recorded as granted before the session is enabled again.
			host.operator("disable ohs NoPathAvailable");
			awaitEquals("answer to the host", "[ohs granted]", 10000, host.stateChangeAnswers::toString);
			host.operator("enable ohs");

			// A check that reports no path on the first volume makes the daemon swap; its
			// direction must become 2, and the server must show the copy sets on H2.
			host.operator("check ohs 2107.FA121.1000 NoPathAvailable");
			awaitEquals("host direction after the swap", "2", 60000, () -> Integer.toString(host.getSession("ohs").direction));
			awaitEquals("the pairs failed over to H2", "Target Available [Target Available] H2", 60000,
					() -> states("ohs") + " " + mgr().getSessionStateMgr("ohs").getProductionRole());

			// assertNull below is not polled, so the daemon must already have dropped the session
			// when setOptions returns.
			assertTrue(mgr().setOptions("ohs", new Options[] { new OpenSwapOptions(false, false) }).isSuccessful());
			assertNull("purged from the host", host.getSession("ohs"));
			return null;
		});
	}

	private static SessionMgr mgr()
	{
		return CSM.getSessionMgr();
	}

	@Test
	public void testLoadLoadsNothing() throws Exception
	{
		ConnectionResult added = CSM.getConnectionService().add(new OpenSwapConnection(new InetSocketAddress("127.0.0.1", host.getPort())));
		try {
			asAdmin(() -> {
				createSessionWithCopySet("ohstest", new MMRules(), "DS8000:2107.FA121:VOL:1001", "DS8000:2107.FA122:VOL:1001");
				assertTrue(mgr().setOptions("ohstest", new Options[] { new OpenSwapOptions(true, true) }).isSuccessful());
				// Runs LOAD_TEST for the H1-H2 direction; afterwards no configuration for that
				// direction may count as loaded.
				mgr().getSessionStateMgr("ohstest").runHyperswapAction(new HyperswapAction("LOAD_TEST", "H1-H2"), new Date());
				assertFalse("HyperSwap loaded", mgr().getSessionStateMgr("ohstest").hasAnyConfigBeenLoaded("H1-H2"));
				return null;
			});
		} finally {
			// This sits in finally, so the connection is removed even when an assertion fails, and
			// it does not linger into the other test.
			if (added.getConnection() != null) // the other case adds the host itself
				CSM.getConnectionService().remove(added.getConnection());
		}
	}
}
