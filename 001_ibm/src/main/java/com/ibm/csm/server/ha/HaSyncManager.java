/*
 * Builds the list of tables a synchronization copies, once per sync manager when it is
 * constructed. It also holds the two flags the subclasses use to stop a synchronization and to
 * report its failure only once. Subclasses implement start, failure and completion.
 */
package com.ibm.csm.server.ha;

import com.ibm.csm.server.db.HaDBCmdHandler;
import com.ibm.csm.server.db.schema.DatabaseManager;
import com.ibm.csm.server.db.schema.SchemaColumn;
import com.ibm.csm.server.db.schema.SchemaTable;
import com.ibm.csm.server.ha.msg.HaSyncFailureMsg;
import com.ibm.csm.server.log.RMLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Synchronizes the database of the standby server with the active one. The tables are those of
 * the database schema file, each copied in the order of its first primary key column, but the HA
 * configuration, which each server keeps for itself.
 */
abstract class HaSyncManager
{
	/**
	 * A table copied by a synchronization.
	 */
	static final class DbTable
	{
		final String fullTableName;
		/**
		 * The first primary key column, else the first column, else null when the schema gives
		 * neither.
		 */
		final String indexColumn;

		DbTable(String fullTableName, String indexColumn)
		{
			this.fullTableName = fullTableName;
			this.indexColumn = indexColumn;
		}
	}

	protected final HaManager haManager;
	protected final DbTable[] dbTables;
	/**
	 * Set by the first failSynchronization call so that later calls do nothing; atomic so that
	 * this set-once check holds across threads.
	 */
	protected final AtomicBoolean failSyncCalledAlready = new AtomicBoolean(false);
	protected final AtomicBoolean stopSync = new AtomicBoolean(false);

	protected HaSyncManager(HaManager haManager)
	{
		this.haManager = haManager;
		this.dbTables = readDbTables();
	}

	private static DbTable[] readDbTables()
	{
		List<DbTable> tables = new ArrayList<DbTable>();
		try
		{
			for (SchemaTable table : new DatabaseManager().getAllTables())
			{
				// The HA status table is never copied; it is matched by full name, ignoring case.
				if (HaDBCmdHandler.HA_TABLE_HA_STATUS.equalsIgnoreCase(table.getFullTableName()))
				{
					continue;
				}
				String index = null;
				if (table.getPrimaryKey() != null && !table.getPrimaryKey().getColumnNames().isEmpty())
				{
					// Example: a primary key over ID then NAME gives ID; with no primary key but
					// columns A and B, the first column, A, is used.
					index = table.getPrimaryKey().getColumnNames().get(Integer.valueOf(0));
				}
				else if (table.getColumns() != null && !table.getColumns().isEmpty())
				{
					SchemaColumn first = table.getColumns().get(0);
					index = first.getColumnName();
				}
				tables.add(new DbTable(table.getFullTableName(), index));
			}
		}
		catch (Exception e)
		{
			// Any error ends the scan; the tables read before it are still returned, so the array
			// may be partial or empty.
			RMLog.log.exception("HaSyncManager", "readDbTables", e);
		}
		return tables.toArray(new DbTable[tables.size()]);
	}

	public abstract void startSynchronization();

	public abstract void failSynchronization(HaSyncFailureMsg msg);

	public abstract void synchronizationCompleted();
}
