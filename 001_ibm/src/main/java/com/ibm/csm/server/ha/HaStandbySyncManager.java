/*
 * Applies replication on the standby. startSynchronization resets the failure flags and deletes
 * every row of every copied table. processDbCmd then runs each incoming message's SQL on a fresh
 * HaDBCmdHandler. After failSynchronization, stopSync makes later messages be skipped until the
 * next start clears it.
 */
package com.ibm.csm.server.ha;

import com.ibm.csm.server.db.HaDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.ha.db.HaDb;
import com.ibm.csm.server.ha.db.SqlStatement;
import com.ibm.csm.server.ha.msg.HaSyncFailureMsg;
import com.ibm.csm.server.log.RMLog;

/**
 * The standby side of a synchronization: it empties the copied tables, then runs the rows and
 * the updates the active server sends.
 */
final class HaStandbySyncManager extends HaSyncManager
{
	public HaStandbySyncManager(HaManager haManager)
	{
		super(haManager);
	}

	/**
	 * Empties every copied table so that the rows of the active server can be inserted.
	 */
	@Override
	public final void startSynchronization()
	{
		// Both flags are cleared so that a synchronization after an earlier failure can run and
		// can report its own failure again.
		failSyncCalledAlready.set(false);
		stopSync.set(false);
		haManager.haSyncPending();
		HaDBCmdHandler db = new HaDBCmdHandler();
		try
		{
			// Deletes from the last table of dbTables to the first. A failure on any table ends
			// the loop and fails the synchronization, and then haSyncStart is never called.
			for (int i = dbTables.length - 1; i >= 0; i--)
			{
				db.haUpdate("delete from " + dbTables[i].fullTableName, null);
			}
			haManager.haSyncStart();
		}
		catch (CSMDBException e)
		{
			RMLog.log.exception(this, "startSynchronization", e);
			failSynchronization(new HaSyncFailureMsg(false, HaSyncFailureMsg.REASON_CODE_STANDBY_SQL_UPDATE_FAILED));
		}
		finally
		{
			close(db);
		}
	}

	/**
	 * Runs the statements of a sync or update message; a transaction is committed as one.
	 *
	 * @return false if a statement failed
	 */
	final boolean processDbCmd(HaDb dbCmd)
	{
		if (stopSync.get())
		{
			// After a failure, messages are skipped but still return true, rather than reporting a
			// failure for each one.
			return true;
		}
		HaDBCmdHandler db = new HaDBCmdHandler();
		try
		{
			if (dbCmd.isTransaction())
			{
				db.setAutoCommit(false);
			}
			for (SqlStatement sql : dbCmd.getSqlMsg())
			{
				db.haUpdate(sql.getSqlString(), sql.getObjArr());
			}
			if (dbCmd.isTransaction())
			{
				db.commit();
			}
			return true;
		}
		catch (CSMDBException e)
		{
			RMLog.log.exception(this, "processDbCmd", e);
			// Only a transaction is rolled back; for other messages, the statements run before the
			// failing one are not undone here.
			if (dbCmd.isTransaction())
			{
				try
				{
					db.rollback();
				}
				catch (CSMDBException ex)
				{
					RMLog.log.exception(this, "processDbCmd", ex);
				}
			}
			return false;
		}
		finally
		{
			close(db);
		}
	}

	private void close(HaDBCmdHandler db)
	{
		try
		{
			db.close();
		}
		catch (CSMDBException e)
		{
			RMLog.log.exception(this, "close", e);
		}
	}

	@Override
	public final void failSynchronization(HaSyncFailureMsg msg)
	{
		// Only the first call after startSynchronization reports to haManager; concurrent or later
		// calls return at once.
		if (!failSyncCalledAlready.compareAndSet(false, true))
		{
			return;
		}
		stopSync.set(true);
		haManager.haSyncFailed(msg);
	}

	@Override
	public final void synchronizationCompleted()
	{
		haManager.haSyncComplete();
	}
}
