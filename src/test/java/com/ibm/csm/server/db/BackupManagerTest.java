package com.ibm.csm.server.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.results.FileListResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.schema.DatabaseManager;
import com.ibm.csm.server.db.schema.SchemaConstraint;
import com.ibm.csm.server.user.RunningServer;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;

public class BackupManagerTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		CSMConfiguration.set("server.autobackup.interval_secs", "1");
		RunningServer.start("backup");
	}

	@Test
	public void anAdministratorsBackupIsWrittenAndListed() throws Exception
	{
		SessionMgrInterface sessions = RunningServer.signOn(RunningServer.ADMIN, RunningServer.ADMIN_PASSWORD).getSessionMgr();
		RMCmdResult backup = sessions.backupDatabase();
		assertEquals("IWNR1905I", backup.getMsgKey());
		File zip = new File(backup.getInserts()[0]);
		try (ZipFile entries = new ZipFile(zip)) {
			assertNotNull(entries.getEntry("csmdb/service.properties"));
		}

		FileListResult list = sessions.getDatabaseBackups();
		assertEquals("IWNR1911I", list.getMsgKey());
		assertEquals(1, list.getFiles().size());
		assertEquals(zip.getCanonicalFile(), list.getFiles().get(0).getCanonicalFile());
	}

	/**
	 * A configuration change that asks for a backup (StateMgr) gets one from the server's own
	 * auto backup monitor.
	 */
	@Test(timeout = 30000)
	public void aChangeThatNeedsABackupGetsAnAutomaticOne() throws Exception
	{
		BackupManager.getBackupManager().autoBackupIsNeeded();
		while (BackupManager.getBackupManager().getBackupList(true).getFiles().isEmpty())
			Thread.sleep(200);
	}

	/** The schema check of a start on an existing database puts back a primary key that it lacks. */
	@Test
	public void theSchemaCheckAddsAMissingPrimaryKey() throws Exception
	{
		try (Connection conn = DBService.getConnection()) {
			conn.createStatement().execute("ALTER TABLE REPMGR.EMAILADDRESSES DROP PRIMARY KEY");
			DatabaseManager.upgradeSchema(conn);
			assertEquals("PK_EMAILADDRESSES", SchemaConstraint.readPrimaryKey("REPMGR", "EMAILADDRESSES", conn).getConstraintName());
		}
	}

	/**
	 * The schema check of a start on an older database, whose copy set table has a smaller result
	 * column and lacks a later column, re-creates the table and keeps its rows in their columns.
	 */
	@Test
	public void theSchemaCheckKeepsTheRowsOfATableItRecreates() throws Exception
	{
		try (Connection conn = DBService.getConnection()) {
			conn.createStatement().execute("DROP TABLE REPMGR.COPYSET");
			conn.createStatement().execute("CREATE TABLE REPMGR.COPYSET (COPYSETID VARCHAR(512) NOT NULL, SESSIONNAME VARCHAR(256) NOT NULL,"
					+ " COPYSETKEY VARCHAR(2048), CONSISTENCYLEVEL VARCHAR(64), INGAME INTEGER, ISVALID INTEGER, LASTRESULT BLOB(1048576))");
			conn.createStatement().execute("INSERT INTO REPMGR.COPYSET VALUES ('cs1', 's1', 'key1', 'level1', 1, 0, NULL)");
			DatabaseManager.upgradeSchema(conn);
			ResultSet rs = conn.createStatement().executeQuery(
					"SELECT SESSIONNAME, COPYSETKEY, CONSISTENCYLEVEL, INGAME, ISVALID, ISVERIFIED FROM REPMGR.COPYSET WHERE COPYSETID = 'cs1'");
			assertTrue(rs.next());
			assertEquals("s1 key1 level1 1 0 null", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4)
					+ " " + rs.getString(5) + " " + rs.getString(6));
		}
	}
}
