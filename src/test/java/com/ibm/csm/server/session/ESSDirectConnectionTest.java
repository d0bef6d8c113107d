/*
 * Starts a server on its own database and opens a loopback listener on a free port that answers as
 * box 2107.FA123 with one user and password. It then adds the box with both cluster entries
 * pointing at that same port, first with a wrong password that must be refused. It checks the
 * box's listing as connected, waits for a volume to reach the catalog under its LSS, and drives a
 * session built from FCRules through Start, Flash and Terminate as the admin user.
 */
package com.ibm.csm.server.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ibm.csm.server.session.SessionRunner.*;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.policy.rules.FCRules;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.api.HardwareService;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.storage.ess.ni.application.fastccw.ClusterListener;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * An ESS box added by its two cluster addresses, both pointing at the box stand-in's listener on
 * this machine, with no HMC: the box is listed connected under the name it reports, with its LSSs
 * and volumes, and a FlashCopy session on it runs from behind the licence gate.
 */
public class ESSDirectConnectionTest
{
	@Test
	public void boxAddedOnItsClusterAddressesIsListedAndTakesAFlashCopySession() throws Exception
	{
		start("essdirect");
		// Port 0 lets the system choose a free port, read back below; the backlog is 50, and only
		// the loopback interface is bound.
		ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		ClusterListener.start(listener, "2107.FA123", "boxadmin", "passw0rd");
		String port = Integer.toString(listener.getLocalPort());
		// a wrong password is refused by the box
		assertEquals("IWNH1005E", CSM.getEssHwMgr().addHardwareMapping(new String[] { "127.0.0.1", port, "boxadmin", "wrong",
				"127.0.0.1", port, "boxadmin", "wrong" }).getMsgKey());
		// The array holds address, port, user and password for each of the two clusters, here the
		// same listener twice.
		assertEquals("IWNH1000I", CSM.getEssHwMgr().addHardwareMapping(new String[] { "127.0.0.1", port, "boxadmin", "passw0rd",
				"127.0.0.1", port, "boxadmin", "passw0rd" }).getMsgKey());
		String listed = new HardwareService().queryHardwareMappings("ESS-DS");
		// The listing is checked as text for the box's ID and the Connected status.
		assertTrue(listed, listed.contains("\"id\":\"DS8000:BOX:2107.FA123\"") && listed.contains("\"status\":\"Connected\""));
		// its LSSs and volumes come into the element catalog from the box's configuration
		awaitEquals("volume 1107", "DS8000:2107.FA123:LSS:11", 20000, () -> {
			// Returns null until the catalog holds the volume, so awaitEquals keeps retrying for
			// up to 20 seconds; the parent of volume 1107 is LSS 11.
			Entity[] found = ECMgr.getInstance().getElement("DS8000:2107.FA123:VOL:1107").getEntities();
			return found == null || found.length == 0 ? null : ((Element) found[0]).getParentID();
		});
		asAdmin(() -> {
			// Source volume 1000 and target volume 1001 are on the same box.
			createSessionWithCopySet("fcdirect", new FCRules(), "DS8000:2107.FA123:VOL:1000", "DS8000:2107.FA123:VOL:1001");
			run("fcdirect", "Start");
			// states answers the session state followed by the pair states in brackets.
			assertEquals("Prepared [Prepared]", states("fcdirect"));
			run("fcdirect", "Flash");
			assertEquals("Target Available [Target Available]", states("fcdirect"));
			run("fcdirect", "Terminate");
			assertEquals("Defined [Defined]", states("fcdirect"));
			return null;
		});
	}
}
