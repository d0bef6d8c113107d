/*
 * Starts the whole server through the start servlet's init on a temporary folder, checks what the
 * start brings up, and stops it through destroy. Configuration is set before init: the root and
 * the database go in the folder, both ports are 0, and one key store from the source tree serves
 * both channels. The checks cover the database folder, the server ID, HA, empty sessions, the
 * hardware managers, the administrator in the ACL, a new SVC registration and the start message in
 * the log. destroy runs in a finally block, so the server stops even when a check fails.
 */
package com.ibm.csm.server.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.ibm.csm.common.events.LogEvent;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.security.AccessControlListEntry;
import com.ibm.csm.common.security.AccessControlListResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.security.CSMSecurityWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start: the servlet host calls init on the start servlet, which starts the whole server on a
 * new database; destroy stops it.
 */
public class CSMServletTest
{
	/**
	 * JUnit creates the folder before the test and deletes it afterwards, so every run starts from
	 * an empty database.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void initStartsTheServerAndDestroyStopsIt() throws Exception
	{
		File root = folder.getRoot();
		System.setProperty("server.root", root.getPath());
		System.setProperty("derby.system.home", root.getPath());
		// Port 0 for both ports lets the system pick free ones, so the test does not clash with
		// another server on the same machine.
		CSMConfiguration.set("communications.port", "0");
		CSMConfiguration.set("communications.haPort", "0");
		// The basedir property, or two levels up when it is unset, locates the key store in the
		// source tree.
		String keyStore = new File(System.getProperty("basedir", "../.."), "etc/csmKeyStore.jks").getPath();
		CSMConfiguration.set("communications.keyStore", keyStore);
		CSMConfiguration.set("communications.haKeyStore", keyStore);

		CSMServlet servlet = new CSMServlet();
		// A Mockito mock ServletConfig is enough for init; its methods return Mockito's default
		// values.
		servlet.init(mock(ServletConfig.class));
		try
		{
			assertTrue(new File(root, "database/csmdb").isDirectory());
			assertNotNull(CSM.getLocalServerGUID());
			// A single started server is expected to be able to process updates locally.
			assertTrue(CSM.getHaManager().canLocalProcessUpdates());
			assertTrue(CSM.getSessionMgr().getSessionOverviews().isEmpty());
			assertTrue(CSM.getEssHwMgr().queryHardwareMapping().isSuccessful());
			assertTrue(CSM.getXivHwMgr().getStorageSystemsWithRemoteInfo().isEmpty());
			// the first user (db.init.user) is the administrator
			AccessControlListResult acl = (AccessControlListResult) new CSMSecurityWrapper() {
				public Object doWork() throws Exception
				{
					return CSM.getUserManager().getAccessControlList();
				}
			}.run();
			List<String> users = new ArrayList<String>();
			for (AccessControlListEntry entry : acl.getAccessControlList())
			{
				users.add(entry.getPrincipal().getName());
			}
			assertTrue(users.toString(), users.contains("csmadmin"));

			// the hardware layers run: a storage system added now is ready for the session drivers
			ServerMappingResult svc = CSM.getSvcHwMgr().addHardwareMapping(new String[] { "127.0.0.1", "admin", "passw0rd" });
			assertEquals("IWNH1000I", svc.getMsgKey());
			// the GUI takes the connection it shows from the result
			assertEquals("svc_a", svc.getServerConfig().getDeviceName());
			// waitForStartup is called with 10 for the new system; the assertion needs it to
			// report true.
			assertTrue(CSM.getSvcHwMgr().waitForStartup("svc_a", 10));

			// the start message reaches the message log that the console shows
			List<String> messages = new ArrayList<String>();
			// Every 100 ms, for up to 30 s, rebuilds the IDs of the 20 most recent top-level log
			// events until the start message appears; the sleep sits in the loop's update clause.
			for (long end = System.currentTimeMillis() + 30000; !messages.contains("IWNR1900I") && System.currentTimeMillis() < end; Thread.sleep(100))
			{
				messages.clear();
				for (LogEvent event : CSM.getSessionMgr().getRecentTopLevelLogEvents(20).getQueryEvents())
				{
					messages.add(event.getMsgID());
				}
			}
			assertTrue(messages.toString(), messages.contains("IWNR1900I"));
		}
		finally
		{
			servlet.destroy();
		}
		// Once destroy has run, the HA manager is expected to be gone, which shows that the server
		// has stopped.
		assertNull(CSM.getHaManager());
	}
}
