/*
 * Queues SQL updates from calling threads and runs them in arrival order on its own background
 * thread, which starts as soon as the object is built. executeLater appends to a shared list under
 * that list's lock and wakes the worker. run removes statements one at a time and gives each a
 * fresh handler. executeNow skips the queue and runs on the caller's thread, returning whether the
 * update succeeded. After shutdown clears the running flag, the worker keeps taking queued
 * statements until the list is empty, then ends.
 */
package com.ibm.csm.server.cache.sync;

import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.ha.db.SqlStatement;
import com.ibm.csm.server.log.RMLog;

import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * An asynchronous database synchronizer. It uses a background thread to perform
 * database updates so they do not block the calling threads from making further
 * progress.
 *
 */
public class AsyncDatabaseSynchronizer extends Thread implements DatabaseSynchronizer
{
	public AsyncDatabaseSynchronizer()
	{
		super("AsyncDatabaseSynchronizer");
		// Field initializers run right after super(), so the queue already exists when the worker
		// thread starts here.
		start();
	}

	private LinkedList<SqlStatementMetaData> statementsToRun = new LinkedList<SqlStatementMetaData>();

	/**
	 * Volatile so the worker sees shutdown's write without holding the list's lock.
	 */
	private volatile boolean continueRunning = true;

	@Override
	public boolean executeLater(SqlStatement sqlStatement)
	{
		if (sqlStatement == null)
		{
			return false;
		}

		synchronized (statementsToRun)
		{
			// The caller's thread name travels with the statement so the worker's update call can
			// name the thread that asked for it.
			statementsToRun.addLast(new SqlStatementMetaData(Thread.currentThread().getName(), sqlStatement));
			statementsToRun.notifyAll();
		}

		return true;
	}

	@Override
	public boolean executeNow(SqlStatement sqlStatement)
	{
		GenericDBCmdHandler db = new GenericDBCmdHandler();
		// No caller name is recorded, because the statement runs on the caller's own thread.
		SqlStatementMetaData metaData = new SqlStatementMetaData(null, sqlStatement);
		db.executeStatement(metaData);
		boolean retValue = db.wasSuccessful();
		try
		{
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
		continueRunning = false;

		synchronized (statementsToRun)
		{
			statementsToRun.notifyAll();
		}
	}

	@Override
	public void run()
	{
		// Once shutdown is requested, the loop still runs until the queue is drained.
		while (continueRunning || !statementsToRun.isEmpty())
		{
			GenericDBCmdHandler db = null;
			try
			{
				SqlStatementMetaData statementMetaData = null;
				synchronized (statementsToRun)
				{
					// The worker waits only while running. After shutdown it goes straight to
					// removal, so that leftover statements still execute.
					if (statementsToRun.isEmpty() && continueRunning)
					{
						try
						{
							statementsToRun.wait();
						}
						catch (InterruptedException ie)
						{// go back and re-check the loop condition
							continue;
						}
					}

					// If the worker wakes from shutdown with nothing queued, this throws
					// NoSuchElementException, which the catch below logs.
					statementMetaData = statementsToRun.removeFirst();
				}

				db = new GenericDBCmdHandler();
				db.executeStatement(statementMetaData);
			}
			catch (NoSuchElementException nsee)
			{
				RMLog.log.exception(this, "run()", nsee);
			}
			finally
			{
				try
				{
					if (db != null)
					{
						db.close();
					}
				}
				catch (Throwable t)
				{
				}
			}

		}
	}

	/** DB to perform generic SQL statements. */
	private static class GenericDBCmdHandler extends DBCmdHandler
	{
		/**
		 * Starts true and turns false only when the update throws.
		 */
		private boolean success = true;

		public boolean wasSuccessful()
		{
			return success;
		}

		public void executeStatement(SqlStatementMetaData metaData)
		{
			try
			{
				SqlStatement statement = metaData.getSqlStatement();
				update(statement.getSqlString(), statement.getObjArr(), metaData.getThreadName());
			}
			catch (Throwable t)
			{
				RMLog.log.exception(this, "executeStatement(SqlStatement)", t);
				// Any throwable, including runtime errors, is logged here and reported as failure
				// instead of being thrown to the worker loop.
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

	/**
	 * Meta data for a SQL statement so that the DB update thread know what
	 * statement to execute and for which calling thread.
	 */
	private static class SqlStatementMetaData
	{
		private String threadName;
		private SqlStatement statement;

		public SqlStatementMetaData(String threadName, SqlStatement statement)
		{
			this.threadName = threadName;
			this.statement = statement;
		}

		public String getThreadName()
		{
			return threadName;
		}

		public SqlStatement getSqlStatement()
		{
			return statement;
		}
	}

}
