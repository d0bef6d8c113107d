package com.ibm.csm.server.cache.sync;

import com.ibm.csm.server.ha.db.SqlStatement;

/**
 * AsyncDatabaseSynchronizer queues executeLater on a worker thread. SyncDatabaseSynchronizer runs
 * both calls on the caller's thread.
 */
public interface DatabaseSynchronizer
{
	/**
	 * Execute the given SQL statement. It may happen later, not synchronous with
	 * this call. <em>It is not safe to assume the query will execute successfully.</em>
	 * 
	 * @return Returns the success of the call. If the call fails to execute, then
	 *         there will be no change to the DB or cache.
	 */
	public boolean executeLater(SqlStatement sqlStatement);

	/**
	 * Execute the given SQL statement immediately, synchronously.
	 * 
	 * @return Returns the success of the call. If the call fails to execute, then
	 *         there will be no change to the DB or cache.
	 */
	public boolean executeNow(SqlStatement sqlStatement);

	/** Shutdown the synchronizer. */
	public void shutdown();
}
