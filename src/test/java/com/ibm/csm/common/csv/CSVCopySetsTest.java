/*
 * Starts a server once, adds one hardware mapping, waits for its volumes to reach the element
 * catalog and signs on the admin user for the GUI tasks. The first test creates two sessions as
 * the admin subject and gives the first one copy set. It exports that session with
 * ExportCopySetsCommand and reads the file, then imports the file into the second session with
 * ImportCopySetsCommand and adds the matches with AddCopySetsCommand. The second test feeds a
 * hand-written CSV whose role header lists the columns out of order and checks that the import
 * reorders the volumes.
 */
package com.ibm.csm.common.csv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.rules.FCRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.CopySetMatches;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.user.RunningServer;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.tasks.AddCopySetsCommand;
import com.ibm.storage.csm.gui.tasks.ExportCopySetsCommand;
import com.ibm.storage.csm.gui.tasks.ImportCopySetsCommand;
import com.ibm.storage.csm.system.Session;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.List;

import javax.security.auth.Subject;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The copy sets of a session exported to CSV and imported into another session, through the GUI's
 * tasks with the user's connection, on the ESS stand-in. Sessions are created behind the licence
 * gate, with the rules object, as the session jobs test does.
 */
public class CSVCopySetsTest
{
	/**
	 * Element IDs of the copy set's two volumes, in role order, used when it is created and
	 * checked after the import.
	 */
	private static final String SOURCE = "DS8000:2107.FA121:VOL:1004";

	private static final String TARGET = "DS8000:2107.FA121:VOL:1005";

	/**
	 * The server-side session manager, called directly to create sessions and to check the results
	 * of the GUI tasks.
	 */
	private static SessionMgr mgr;

	private static ClientProcessor user;

	@BeforeClass
	public static void startServerWithHmcAndSignOn() throws Exception
	{
		RunningServer.start("csv");
		mgr = CSM.getSessionMgr();
		// Setup fails at once unless the mapping is answered with the expected key.
		assertEquals("IWNH1000I",
				CSM.getEssHwMgr().addHardwareMapping(new String[] { "127.0.0.1", "admin", "passw0rd", null, null }).getMsgKey());
		// the box's volumes reach the element catalog
		for (long end = System.currentTimeMillis() + 30000; ECDBCmdHandler.findElementByElementID("DS8000:2107.FA121:VOL:1007") == null
				&& System.currentTimeMillis() < end;)
			Thread.sleep(200);
		// The wait above gives up silently after 30 s, so a volume that never appears shows up
		// later as a test failure; the GUI connection and the ClientProcessor are made only after
		// it.
		ConnectionFactory.createConnection(RunningServer.ADMIN, RunningServer.ADMIN_PASSWORD);
		user = new ClientProcessor(RunningServer.ADMIN);
	}

	@Test
	public void exportedCopySetsAreImportedIntoAnotherSession() throws Exception
	{
		// The direct manager calls run as the admin subject; the lambda returns the second
		// session's result, which is not checked.
		asAdmin(() -> {
			assertTrue(createSession("csvfrom").isSuccessful());
			CopySet cs = new CopySet();
			cs.addElement(new Element(SOURCE));
			cs.addElement(new Element(TARGET));
			assertTrue(mgr.createCopyset("csvfrom", new CopySet[] { cs }, null).isSuccessful());
			return createSession("csvto");
		});

		// The export goes to a new temporary directory under the working directory, which is not
		// removed afterwards.
		File base = Files.createTempDirectory(new File("").toPath().toAbsolutePath(), "csv").toFile();
		ExportCopySetsCommand export = new ExportCopySetsCommand("csvfrom", base.getPath(), "\n");
		export.setUser(user);
		export.work();
		assertTrue(export.getResults()[0].isSuccessful());
		// getOutput gives the file name, which is resolved against the export directory.
		File csv = new File(base, export.getOutput());
		List<String> rows = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
		// Row 0 must start with "#" and the session name, row 1 is not checked, and row 2 must
		// hold the element IDs in role order.
		assertTrue(rows.get(0), rows.get(0).startsWith("#csvfrom,"));
		assertEquals(SOURCE + "," + TARGET, rows.get(2));

		// The importer is given a Session built straight from the server's SessionInfo for the
		// target session, with no SessionHandler involved.
		ImportCopySetsCommand importer = new ImportCopySetsCommand(new BufferedInputStream(new FileInputStream(csv)), "csvimport",
				new Session(mgr.getSessionInfo("csvto")), user);
		importer.setUser(user);
		// renderInitialMatches reads the stream and proposes copy sets; exactly one is expected.
		CopySetMatches matches = importer.renderInitialMatches();
		assertEquals(1, matches.getCopySets().length);
		AddCopySetsCommand add = new AddCopySetsCommand("csvto", matches.getCopySets());
		add.setUser(user);
		add.work();
		assertTrue(add.getResults()[0].isSuccessful());

		// The check goes to the server: the target session must hold one copy set with the same
		// IDs in the same order.
		CopySet[] imported = mgr.getAllCopysetsMinimal("csvto").getCopysets();
		assertEquals(1, imported.length);
		List<Element> elements = imported[0].getElements();
		assertArrayEquals(new String[] { SOURCE, TARGET }, new String[] { elements.get(0).getElementID(),
				elements.get(1).getElementID() });
	}

	@Test
	public void importTakesTheColumnsFromTheRowOfRoleNames() throws Exception
	{
		asAdmin(() -> createSession("csvroles"));
		// A comment line, a blank line, a header naming T1 before H1 with spaces around the names,
		// and one row whose first ID is quoted.
		String csv = "# written by hand\n\nT1 , H1\n\"DS8000:2107.FA121:VOL:1007\",DS8000:2107.FA121:VOL:1006\n";
		ImportCopySetsCommand importer = new ImportCopySetsCommand(new BufferedInputStream(new ByteArrayInputStream(csv
				.getBytes(StandardCharsets.UTF_8))), "csvroles", new Session(mgr.getSessionInfo("csvroles")), user);
		importer.setUser(user);
		CopySet[] matched = importer.renderInitialMatches().getCopySets();
		assertEquals(1, matched.length);
		// The H1 volume comes first although it is second in the row, so the import places columns
		// by the header's role names, not by position.
		assertEquals("DS8000:2107.FA121:VOL:1006", matched[0].getElements().get(0).getElementID());
		assertEquals("DS8000:2107.FA121:VOL:1007", matched[0].getElements().get(1).getElementID());
	}

	/** SessionMgr.createSession with the rules, which the session package calls once past the gate. */
	private static CmdResult createSession(String name) throws Exception
	{
		// Looks up the three-argument createSession and calls it with new FCRules and an empty
		// description; setAccessible lets the call through whatever access the method declares.
		Method create = SessionMgr.class.getDeclaredMethod("createSession", String.class, CopyRules.class, String.class);
		create.setAccessible(true);
		return (CmdResult) create.invoke(mgr, name, new FCRules(), "");
	}

	private static <T> T asAdmin(PrivilegedExceptionAction<T> action) throws Exception
	{
		// A fresh Subject holding only the admin principal; Subject.doAs runs the action as it,
		// returns its result and wraps a checked exception in PrivilegedActionException.
		Subject admin = new Subject();
		admin.getPrincipals().add(new CSMPrincipal(RunningServer.ADMIN));
		return Subject.doAs(admin, action);
	}
}
