package com.ibm.csm.server.session;

import static com.ibm.csm.server.session.SessionRunner.asAdmin;
import static com.ibm.csm.server.session.SessionRunner.awaitEquals;
import static com.ibm.csm.server.session.SessionRunner.createSessionWithCopySet;
import static com.ibm.csm.server.session.SessionRunner.run;
import static com.ibm.csm.server.session.SessionRunner.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.PasswordAuthentication;
import com.ibm.csm.common.connections.ZOSIPConnectionDescriptor;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.policy.rules.MMRules;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.CSM;
import com.ibm.storage.ess.ni.application.fastccw.ZOSHostAgent;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Metro Mirror session with HyperSwap on the CKD volumes (LSS 20) of two boxes reached through
 * a z/OS host (the z/OS host agent stand-in), run from behind the licence gate.
 */
public class HyperSwapJobsTest
{
	private static SessionMgr mgr;

	@BeforeClass
	public static void startServerWithZOSHost() throws Exception
	{
		mgr = start("hyperswapjobs");
		ServerSocket agent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		ZOSHostAgent.start(agent, "CSMUSER", "zpw", "SYSA", "PLEXA");
		ConnectionDescriptor host = CSM.getConnectionService().add(new ZOSIPConnectionDescriptor(InetSocketAddress
				.createUnresolved("127.0.0.1", agent.getLocalPort()), new PasswordAuthentication("CSMUSER", "zpw".toCharArray())))
				.getConnection();
		awaitEquals("host", "Connected", 10000, () -> host.getConnectionStatus().toString());
		assertEquals("IWNH1000I", CSM.getEssHwMgr().addStorageSystemToZOS("2107.FA121").getMsgKey());
		assertEquals("IWNH1000I", CSM.getEssHwMgr().addStorageSystemToZOS("2107.FA122").getMsgKey());
	}

	/** "waiting" while the z/OS HyperSwap pinger waits between its passes */
	private static String pinger()
	{
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			if (t.getKey().getName().equals("PeriodicPinger"))
				for (StackTraceElement frame : t.getValue())
					if (!frame.getClassName().equals(Object.class.getName()))
						return frame.getMethodName().equals("run") && t.getKey().getState() == Thread.State.TIMED_WAITING ? "waiting" : "busy";
		return "none";
	}

	@Test
	public void hyperSwapLoadsOnTheHostAndSwapsThePairs() throws Exception
	{
		asAdmin(() -> {
			createSessionWithCopySet("hs", new MMRules(), "DS8000:2107.FA121:VOL:2000", "DS8000:2107.FA122:VOL:2000");
			assertTrue(mgr.setOptions("hs", new Options[] { new HyperswapOptions(true),
					ZOSSysplexOrSystemName.ZOSSysplexName("PLEXA") }).isSuccessful());
			run("hs", "Start H1->H2");
			awaitEquals("hs", "Prepared", 60000, () -> mgr.getSessionStateMgr("hs").getState());
			awaitEquals("HyperSwap offered", "true", 60000, () -> Boolean.toString(mgr.getSessionStateMgr("hs")
					.getCopyRules().getState(mgr.getSessionStateMgr("hs").getState(), mgr.getSessionStateMgr("hs")
							.getProductionRole()).getUserCommands().containsKey("HyperSwap")));
			// loaded: HyperSwap came up on the host, which set off a pass of the pinger; once that pass is
			// over, the command alone has to bring the swap to the session
			awaitEquals("hs load", "HS_Cmd_Available", 60000, () -> mgr.getSessionStateMgr("hs").getSequenceInfo("H1-H2")
					.getIOSLoadState().toString());
			awaitEquals("pinger", "waiting", 60000, HyperSwapJobsTest::pinger);
			run("hs", "HyperSwap");
			// the secondary took over on the boxes: it is the suspended primary of the reverse pair
			RelationshipResult reverse = CSM.getEssHwMgr().queryPPRCRelationships("2107.FA122", 0x20, 0xFE20, new int[] { 0 },
					"2107.FA121", 0x20, 0xFF20, new int[] { 0 });
			assertEquals("SUSPENDED", reverse.getTheRelationships()[0].getPairState());
			awaitEquals("hs", "H2", 60000, () -> mgr.getSessionStateMgr("hs").getProductionRole());
			return null;
		});
	}

	@Test
	public void thePingerWokenWithNoZOSHostConnectedWaitsBetweenPasses() throws Exception
	{
		// with the host gone there is nothing to probe: the wake-up is dropped and the pinger waits again
		for (ConnectionResult host : CSM.getConnectionService().getAll(ZOSIPConnectionDescriptor.class))
			CSM.getConnectionService().remove(host.getConnection());
		ZOSHyperswapManager.getInstance().wakeUpPinger();
		Thread.sleep(1000);
		awaitEquals("pinger", "waiting", 30000, HyperSwapJobsTest::pinger);
	}
}
