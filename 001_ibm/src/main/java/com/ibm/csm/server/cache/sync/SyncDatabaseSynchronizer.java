/*
 * Runs every SQL statement on the caller's thread at once, so executeLater and executeNow do the
 * same thing. Each call builds a new handler and returns false if the update threw anything.
 */
package com.ibm.csm.server.cache.sync;

import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.ha.db.SqlStatement;
import com.ibm.csm.server.log.RMLog;

public class SyncDatabaseSynchronizer implements DatabaseSynchronizer
{
	@Override
	public boolean executeLater(SqlStatement sqlStatement)
	{
		// No queue is kept here, so the call blocks until the update finishes.
		return executeSqlStatement(sqlStatement);
	}

	@Override
	public boolean executeNow(SqlStatement sqlStatement)
	{
		return executeSqlStatement(sqlStatement);
	}

	private boolean executeSqlStatement(SqlStatement sqlStatement)
	{
		GenericDBCmdHandler db = new GenericDBCmdHandler();
		db.executeStatement(sqlStatement);
		boolean retValue = db.wasSuccessful();
		try
		{
			// The handler has already closed itself in executeStatement, and errors from this
			// second close are dropped.
			db.close();
		}
		catch (Throwable t)
		{
		}
		return retValue;
	}

	@Override
	public void shutdown()
	{
		// does nothing
	}

	/** DB to perform generic SQL statements. */
	private static class GenericDBCmdHandler extends DBCmdHandler
	{
		private boolean success = true;

		public boolean wasSuccessful()
		{
			return success;
		}

		public void executeStatement(SqlStatement statement)
		{
			try
			{
				update(statement.getSqlString(), statement.getObjArr());
			}
			catch (Throwable t)
			{
				RMLog.log.exception(this, "executeStatement(SqlStatement)", t);
				// The error is logged instead of thrown, so callers see only the false return.
				success = false;
			}
			finally
			{
				try
				{
					close();
				}
				catch (CSMDBException csmdbe)
				{
					RMLog.log.exception(this, "executeStatement(SqlStatement) - Exception closing connection ", csmdbe);
				}
			}
		}
	}
}
