/*
 * Checks the heat map transfer manager end to end. Setup starts a server on a fresh database, adds
 * an HMC and establishes a path and a pair for volume 3 from 2107.FA121 to 2107.FA122, so the
 * copier has a secondary box to send to. The test runs as an administrator subject: it adds both
 * storage systems, enables the copier and then calls work until the source box shows a transfer
 * result. It then checks that result and disables the copier again.
 */
package com.ibm.csm.server.hw.pst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.base.ess.PathFlags;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.pst.PSTCopierSource;
import com.ibm.csm.common.hw.base.pst.PSTCopierXferResult;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.hw.ess.ESSManager;

import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;

import javax.security.auth.Subject;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The heat map transfer (PST copier) through the manager the GUI and REST call, over the daemon
 * library stand-in and the HMC stand-in on loopback.
 */
public class PSTCopierTest
{
	private static PSTCopierMgr mgr;

	@BeforeClass
	public static void startServerWithHmc() throws Exception
	{
		// A new temporary folder on every run gives the server an empty database.
		System.setProperty("derby.system.home", Files.createTempDirectory("pstcopier").toString());
		CSM.getCSM().startup();
		mgr = CSM.getPSTCopierManager();
		ESSManager ess = CSM.getEssHwMgr();
		assertEquals("IWNH1000I", ess.addHardwareMapping(new String[] { "127.0.0.1", "admin", "passw0rd", null, null }).getMsgKey());
		// a Metro Mirror pair from 2107.FA121 to 2107.FA122, whose heat map the copier sends
		ESSPathIdentification path = new ESSPathIdentification("2107.FA121", 0xFF10, 0x10, "2107.FA122", 0xFE10, 0x10);
		path.setSourceWWNN("5005076303FFC121");
		path.setTargetWWNN("5005076303FFC122");
		path.setPathPorts(new int[] { 0x30 }, new int[] { 0x30 });
		assertEquals("IWNH1000I", ess.pathCommand(new PathFlags(1, new int[] { 901 }), path).getMsgKey());
		assertEquals("IWNH1000I", ess.pprcCommand(new PPRCFlags(1, new int[] { 7 }), "2107.FA121", 0x10, 0xFF10, new int[] { 3 },
				"2107.FA122", 0x10, 0xFE10, new int[] { 3 }).getMsgKey());
	}

	@Test
	public void enabledCopierSendsTheHeatMapToTheSecondarysBox() throws Exception
	{
		// The manager calls run inside Subject.doAs so they see the administrator principal; the
		// action returns null because only its assertions matter.
		asAdmin(() -> {
			assertEquals("IWNH1770I", mgr.addStorageSystems(Arrays.asList("DS8000:BOX:2107.FA121", "DS8000:BOX:2107.FA122")).getMsgKey());
			assertEquals("IWNH1768I", mgr.enablePSTCopier(0).getMsgKey());
			PSTCopierSource source = null;
			// Polls for up to 20 s and leaves as soon as the source box has a transfer result; if
			// the deadline passes first, source may be null or have no results, and the assertions
			// below fail.
			for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200))
			{
				// as the scheduler runs the status check
				mgr.work();
				source = mgr.getPSTCopierStatus().getPSTSources().get("2107.FA121");
				if (source != null && !source.getXferResults().isEmpty())
					break;
			}
			assertNotNull(source);
			assertEquals("Connected", source.getStatus());
			// One target system: the secondary box of the single pair made in setup.
			assertEquals(1, source.getTargetSystems());
			assertEquals(0, source.getSystemsLastFailed());
			PSTCopierXferResult xfer = source.getXferResults().get(0);
			assertEquals("DS8000:BOX:2107.FA122", xfer.getTgtBoxName());
			assertEquals(1, xfer.getSuccessfulXfers());
			assertEquals("IWNH1779I", xfer.getCmdResult().getMsgKey());

			assertEquals("IWNH1764I", mgr.disablePSTCopier().getMsgKey());
			assertFalse(mgr.getPSTCopierStatus().isPSTCopierEnabled());
			return null;
		});
	}

	/**
	 * Runs the action under a subject holding just one CSMPrincipal; an exception thrown by the
	 * action comes out of doAs wrapped in a PrivilegedActionException.
	 */
	private static <T> T asAdmin(PrivilegedExceptionAction<T> action) throws Exception
	{
		Subject admin = new Subject();
		admin.getPrincipals().add(new CSMPrincipal("csmadmin"));
		return Subject.doAs(admin, action);
	}
}
