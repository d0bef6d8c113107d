package com.ibm.csm.server.ha;

import com.ibm.csm.server.db.DBService;
import com.ibm.csm.server.db.HaSyncMassiveQuery;
import com.ibm.csm.server.db.HaSyncMassiveQuery_NonDB2;
import com.ibm.csm.server.db.IHaSyncMassiveQuery;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.ha.db.DbSyncMsg;
import com.ibm.csm.server.ha.db.SqlStatement;
import com.ibm.csm.server.ha.msg.HaSyncFailureMsg;
import com.ibm.csm.server.log.RMLog;

import java.util.Iterator;
import java.util.List;

/**
 * Runs the full database copy from the active server to the standby. Only one run holds
 * activeSyncLock at a time, and failSynchronization can stop a run part way.
 */
final class HaActiveSyncManager extends HaSyncManager
{
	// use a lock object for synchronization, rather than "this"
	private final Object activeSyncLock = new Object();

	public HaActiveSyncManager (HaManager haManager)
	{
		super(haManager);
	}

	@Override
	public final void startSynchronization()
	{
		final String METHOD = "startSynchronization()";
		RMLog.log.entry(this, METHOD);

		DbSyncMsg msg = null;
		IHaSyncMassiveQuery haQuery = null;
		String sqlInsertString = null;

		// clear this on the start of a sync to make sure it can be called again
		failSyncCalledAlready.set(false);
		stopSync.set(false);	// clear this on the start of a sync

		// failSynchronization sets stopSync and then waits on this lock, so its haSyncFailed call
		// runs only after this block has been left.
		synchronized (activeSyncLock)
		{
			try
			{
				haManager.haSyncPending();

				haManager.haSyncStart();

				for (int i = 0; i < dbTables.length; i++)
				{
					// check to see if the sync process needs to be stopped
					if ( stopSync.get() )
					{
						// This return reports neither success nor failure; failSynchronization
						// reports the failure once the lock is free. The finally blocks still
						// close haQuery.
						RMLog.log.debug(this, "startSynchronization", "Told to stop sync, returning; (1) at index " + i);
						return;
					}

					haManager.haSyncTableStart(dbTables[i].fullTableName);

					// Only DB2 off z/OS uses HaSyncMassiveQuery; every other database, including
					// DB2 on z/OS, uses the NonDB2 query.
					if ( DBService.isDB2()
						&& !DBService.isZOS() )
						haQuery = new HaSyncMassiveQuery( dbTables[i].fullTableName
														, dbTables[i].indexColumn);
					else
						haQuery = new HaSyncMassiveQuery_NonDB2( dbTables[i].fullTableName
																, dbTables[i].indexColumn);

					try
					{
						sqlInsertString = formatSqlInsertString(dbTables[i].fullTableName, haQuery.getColumnNames());

						// A null column list gives a null insert string. This is only logged; the
						// table still goes through the loop below and is reported complete.
						if (sqlInsertString == null)
						{
							RMLog.log.warning(this, METHOD, "There were no rows found for the table: " + dbTables[i].fullTableName);
						}
						while (haQuery.hasMoreResults())
						{
							// Each batch of rows becomes one DbSyncMsg. A null batch fails the
							// whole sync with code 17.
							msg = formatDbSyncMsg(haQuery.getNextResults(), dbTables[i].fullTableName, sqlInsertString);

							if (msg == null)
							{
								RMLog.log.error(this, METHOD, "Error synchronizing table: " + dbTables[i].fullTableName);
								haManager.haSyncFailed( new HaSyncFailureMsg(true, 17) );
								return;
							}

							// check to see if the sync process needs to be stopped
							if ( stopSync.get() )
							{
								RMLog.log.debug(this, "startSynchronization", "Told to stop sync, returning; (2) at index " + i);
								return;
							}

							haManager.sendSyncDbCmd(msg);
						}
						haManager.haSyncTableComplete(dbTables[i].fullTableName);
					}
					catch (Throwable ex)
					{
						// Rethrown to the outer handlers: CSMDBException gives code 17, anything
						// else code 23. The inner finally closes each table's query, so only the
						// last one can be closed twice.
						throw ex.fillInStackTrace();
					}
					finally
					{
						try
						{
							if (haQuery != null)
							{
								haQuery.close();
							}
						}
						catch (CSMDBException ex)
						{
							RMLog.log.exception(this, "startSynchronization:close:1", ex);
						}
					}
				}
				// make sure the heartbeat-setting gets to the standby
				if ( !SessionDBCmdHandler.redoHeartbeatSetting() )
				{
					RMLog.log.error(this, METHOD, "Error sending the heartbeat setting to the standby");
					haManager.haSyncFailed( new HaSyncFailureMsg(true, 24) );
					return;
				}

				// make sure the PSTCopier-setting gets to the standby
				if ( !SessionDBCmdHandler.redoPSTCopierSetting() )
				{
					RMLog.log.error(this, METHOD, "Error sending the PST Copier setting to the standby");
					haManager.haSyncFailed( new HaSyncFailureMsg(true, 24) );
					return;
				}
				else
					haManager.haSyncComplete();
			}
			catch (CSMDBException e)
			{
				haManager.haSyncFailed( new HaSyncFailureMsg(true, 17) );
			}
			catch (Throwable t)
			{
				RMLog.log.exception(this, "startSynchronization", t);
				haManager.haSyncFailed( new HaSyncFailureMsg(true, 23) );
			}
			finally
			{
				try
				{
					if (haQuery != null)
					{
						haQuery.close();
					}
				}
				catch (CSMDBException ex)
				{
					RMLog.log.exception(this, "startSynchronization:close:2", ex);
				}
			}
		}  // end synchronized (activeSyncLock)

		RMLog.log.exit(this, METHOD);
	}

	/**
	 * Format an SQL INSERT string based on the column names
	 * @param tableName
	 * @param columnNames
	 * @return String
	 */
	private final String formatSqlInsertString(String tableName, String[] columnNames)
	{
		// A non-null array needs at least one entry, because the last column is appended after the
		// loop.
		if (columnNames == null)
		{
			return null;
		}
		StringBuffer insert = new StringBuffer(256);
		StringBuffer values = new StringBuffer(" VALUES(");
		insert.append("INSERT INTO ").append(tableName).append(" (");
		// Columns A and B on table T give "INSERT INTO T (A, B)  VALUES( ?,  ?)".
		for (int i = 0; i < (columnNames.length - 1); i++)
		{
			insert.append(columnNames[i]).append(", ");
			values.append(" ?, ");
		}
		values.append(" ?)");
		insert.append(columnNames[columnNames.length-1]).append(") ").append(values);
		RMLog.log.debug(this,"synchronizeTable", insert.toString());
		return insert.toString();
	}

	/**
	 * Format a DbSyncMsg based on the SQL String and a list of rows of column values (Object arrays)
	 * @param rows
	 * @param tableName
	 * @param sqlInsert
	 * @return DbSyncMsg
	 */
	private final DbSyncMsg formatDbSyncMsg(List rows, String tableName, String sqlInsert)
	{
		// A null list makes the caller fail the sync. Every row must be an Object[] and gets the
		// same insert string.
		if (rows == null)
		{
			return null;
		}
		SqlStatement sql[] = new SqlStatement[rows.size()];
		Iterator it = rows.listIterator();
		for (int i = 0 ; it.hasNext() ; )
		{
			sql[i++] = new SqlStatement(sqlInsert, (Object[]) it.next());
		}
		return new DbSyncMsg(tableName, sql);
	}

	@Override
	public final void failSynchronization(HaSyncFailureMsg msg)
	{
		RMLog.log.entry(this, "failSynchronization()");

		// Only the first call after a sync start goes on; startSynchronization clears the flag.
		if ( !failSyncCalledAlready.compareAndSet(false, true) )
		{
			return;
		}

		// Set before taking the lock, so the running sync loop sees it, returns and releases the
		// lock.
		stopSync.set(true);	// could be stopped part way through the sync

		RMLog.log.debug(this, "failSynchronization", "synchronizing on syncOnThis");
		// synchronize on a lock object rather than "this"
		synchronized (activeSyncLock)
		{
			RMLog.log.debug(this, "failSynchronization", "calling haSyncFailed()");
			haManager.haSyncFailed(msg);
		}

		RMLog.log.exit(this, "failSynchronization()");
	}

	@Override
	public final void synchronizationCompleted ()
	{
		// the return msg from the standby is ignored
	}
}
