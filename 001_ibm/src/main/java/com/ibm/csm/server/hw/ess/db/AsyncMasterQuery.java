package com.ibm.csm.server.hw.ess.db;

import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResultDetailed;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.HWLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides support for handling threads that query the ESS master; it will
 * update the database with master query settings: running/stopped.
 */
public class AsyncMasterQuery implements DBConstants {
	/** Sets the running flag of the Master query monitor to true. */
	private static final short QUERY_RUNNING_TRUE = 1;
	/** Sets the running flag of the Master query monitor to false. */
	private static final short QUERY_RUNNING_FALSE = 0;

	/**
	 * Adds a monitor to DB table.  This method will update the DB with an entry used to track the 
	 * Master query status.
	 * @param sessionNumber The session number of the monitor to add.
	 * @param essName The ESS name that is being tracked for master query statistics 
	 * related to the sessionNumber.
	 * @param lssNumber The LSS number that is being tracked for master query statistics 
	 * related to the sessionNumber.
	 * @param ssid The SSID for the LSS that has a master.
	 * @return true if the monitor was added to the database.
	 */
	public synchronized static boolean addAsyncMonitor(int sessionNumber, String essName, int lssNumber, int ssid) {
		// Each call opens its own handler, and the finally block always closes it. Because the
		// methods are synchronized static, all calls into this class run one at a time on the
		// class lock.
		DBCmdHandler db = new DBCmdHandler();
		try {
			// The row is inserted with QUERYISRUNNING = 1, so a newly added monitor is returned by
			// getAllMasterQueriesWithIsRunning(true) right away.
			String insertSQL = new StringBuffer("INSERT INTO ").append("ESSHWL").append(".")
			.append("ASYNCMASTERQUERYMONITOR")
		    .append(" (ESSNAME, SESSIONNUMBER, LSSNUMBER, SSID, QUERYISRUNNING) ")
		    .append(" VALUES (?, ?, ?, ?, ?)").toString();
			
			// Log the command for tracing
			HWLog.log.trace(AsyncMasterQuery.class, "addAsyncMonitor", new StringBuffer("Adding monitor essName: ")
			.append(essName).append(" lssNumber: ").append(lssNumber).append(" sessionNumber: ").append(sessionNumber)
			.append(" SQL: ").append(insertSQL).toString());

			// Update the DB
		    db.update(insertSQL, new Object[] { essName, new Integer(sessionNumber), 
		    					new Integer(lssNumber), new Integer(ssid),
		    					new Integer(QUERY_RUNNING_TRUE)});
			} catch (CSMDBException ex) {
				HWLog.log.error("AsyncMasterQuery", "addAsyncMonitor(int,String,int,int)",
						new StringBuffer("Exception creating a new Async Monitor; ")
						.append("will be unable to track Master statistics ")
						.append("for the following inputs: ")
						.append("sessionNumber=").append(sessionNumber)
						.append(", essName=").append(essName)
						.append(", lssNumber=").append(lssNumber)
						.append(", ssid=").append(ssid)
						.append(": ").append(ex.toString()).toString());
				// Failures are reported only through the return value; no exception reaches the
				// caller.
				HWLog.log.exception("AsyncMasterQuery", "addAsyncMonitor(int,String,int,int)", ex);
				
				return false;
			} finally {
				try {
					// A close failure is only logged. It does not change the result, so true is
					// still returned after a successful insert.
					db.close();
				} catch (CSMDBException ex) {
					HWLog.log.exception("AsyncMasterQuery", "addAsyncMonitor(int,String,int,int)", ex);
				}
			}
			
			// True means only that the update call did not throw.
			return true;
	}
	
	/**
	 * Removes an currently running monitor from the DB table.  This method will remove the entry in the DB associated with the
	 * Master query status.
	 * @param sessionNumber The session number of the running monitor to remove.
	 * @param essName The ESS name that is currently tracking for master query statistics 
	 * related to the sessionNumber.
	 * @param lssNumber The LSS number that is currently tracking for master query statistics 
	 * related to the sessionNumber.
	 * @return true if the monitor was removed from the database.
	 */
	public synchronized static boolean removeAsyncMonitor(int sessionNumber, String essName, int lssNumber) {
		DBCmdHandler db = new DBCmdHandler();
		try {
			String deleteSQL = new StringBuffer("DELETE FROM ").append("ESSHWL").append(".")
			.append("ASYNCMASTERQUERYMONITOR")
		    .append(" WHERE ESSNAME = ? AND SESSIONNUMBER = ? AND LSSNUMBER = ?").toString();
			
			// Log the command for tracing
			HWLog.log.trace(AsyncMasterQuery.class, "removeAsyncMonitor", new StringBuffer("Removing monitor essName: ")
			.append(essName).append(" lssNumber: ").append(lssNumber).append(" sessionNumber: ").append(sessionNumber)
			.append(" SQL: ").append(deleteSQL).toString());

		    // The row is matched on essName, sessionNumber and lssNumber only; the ssid written by
		    // addAsyncMonitor is not part of the match.
		    db.update(deleteSQL, new Object[] { essName, new Integer(sessionNumber), new Integer(lssNumber)});
			} catch (CSMDBException ex) {
				HWLog.log.error("AsyncMasterQuery", "removeAsyncMonitor(int,String,int)",
						new StringBuffer("Exception removing the Async Monitor for ")
						.append("the following inputs: ")
						.append("sessionNumber=").append(sessionNumber)
						.append(", essName=").append(essName)
						.append(", lssNumber=").append(lssNumber)
						.append(": ").append(ex.toString()).toString());
				// The fallback below calls another synchronized static method of this class. The
				// class lock is reentrant, so this does not block, and this call's handler stays
				// open until the finally block runs.
				HWLog.log.exception("AsyncMasterQuery", "removeAsyncMonitor(int,String,int)", ex);
				
				// The DELETE failed, so try to set the flag to stop running instead
				if (!updateAsyncMonitorStatus(sessionNumber, essName, lssNumber, false)) {
					// This didn't work either; log as FATAL
					HWLog.log.fatal("AsyncMasterQuery", "removeAsyncMonitor(int,String,int)",
							new StringBuffer("Unable to update the async monitor ")
							.append("setting to stop running after ")
							.append("failed to remove: ")
							.append("sessionNumber=").append(sessionNumber)
							.append(", essName=").append(essName)
							.append(", lssNumber=").append(lssNumber).toString());
				}
				// False is returned even when the fallback succeeded, because the row itself was
				// not removed.
				return false;
			} finally {
				try {
					db.close();
				} catch (CSMDBException ex) {
					HWLog.log.exception("AsyncMasterQuery", "removeAsyncMonitor(int,String,int)", ex);
				}
			}
			
			// True even when no row matched, since no affected-row count is checked here.
			return true;
	}
	
	/**
	 * Updates the status of a running monitor to determine if it is running or not.  This method 
	 * will update the entry in the DB associated with the Master query status and update whether
	 * the monitor is running or not.
	 * @param sessionNumber The session number of the running monitor to update.
	 * @param essName The ESS name that is currently tracking for master query statistics 
	 * related to the sessionNumber.
	 * @param lssNumber The LSS number that is currently tracking for master query statistics 
	 * related to the sessionNumber.
	 * @param isRunningStatus True if the monitor is running or false if not.
	 * @return true if the monitor was updated to the database with the appropriate information.
	 */
	public synchronized static boolean updateAsyncMonitorStatus(int sessionNumber, String essName, int lssNumber, boolean isRunningStatus) {
		// The boolean is stored as 1 or 0, the same values addAsyncMonitor writes, so both methods
		// agree on the running flag.
		DBCmdHandler db = new DBCmdHandler();
		try {
			String updateSQL = new StringBuffer("UPDATE ").append("ESSHWL").append(".")
			.append("ASYNCMASTERQUERYMONITOR")
		    .append(" SET QUERYISRUNNING = ? ") 
		    .append(" WHERE ESSNAME = ? AND SESSIONNUMBER = ? AND LSSNUMBER = ?").toString();
			
			// Log the command for tracing
			HWLog.log.trace(AsyncMasterQuery.class, "updateAsyncMonitorStatus", new StringBuffer("Updating monitor essName: ")
			.append(essName).append(" lssNumber: ").append(lssNumber).append(" sessionNumber: ").append(sessionNumber)
			.append(" isRunning: ").append(isRunningStatus)
			.append(" SQL: ").append(updateSQL).toString());

			// Update the database
		    db.update(updateSQL, new Object[] { new Integer(isRunningStatus ? QUERY_RUNNING_TRUE : QUERY_RUNNING_FALSE), 
		    			essName, new Integer(sessionNumber), new Integer(lssNumber)});
			} catch (CSMDBException ex) {
				// Just log errors and report the failure to the caller
				HWLog.log.error("AsyncMasterQuery", "updateAsyncMonitorStatus(int,String,int,boolean)",
						new StringBuffer("Async Monitor information returned was null; ")
						.append("will be unable to update the master information in the db ")
						.append("with the inputs: ")
						.append("sessionNumber=").append(sessionNumber)
						.append(", essName=").append(essName)
						.append(", lssNumber=").append(lssNumber)
						.append(", isRunningStatus=").append(isRunningStatus)
						.append("; ").append(ex.getMessage()).toString());
				HWLog.log.exception("AsyncMasterQuery", "updateAsyncMonitorStatus(int,String,int,boolean)", ex);
				
				return false;
			} finally {
				try {
					db.close();
				} catch (CSMDBException ex) {
					HWLog.log.exception("AsyncMasterQuery", "updateAsyncMonitorStatus(int,String,int,boolean)", ex);
				}
			}
			
			// As with removal, true is also returned when no row matched the key.
			return true;
	}

	/**
	 * Retrieves a list of all the async monitors.
	 * @param queryIsRunning True if the DB query should only return a list of
	 * async monitors that are currently running or false if a list of async
	 * monitors that are currently NOT running.
	 * @return The list of async monitors based on the queryIsRunning parameter.
	 * The list will be empty if no async monitors have been entered into the
	 * DB or an error occurred, but is not null.
	 */
	public synchronized static QueryAsyncMasterStatusResultDetailed[] getAllMasterQueriesWithIsRunning(boolean queryIsRunning) {
		// Collects the rows before they are copied into a typed array at the end.
		List masterQuery = new ArrayList(16);
		
		// Setup the DB access
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		try {
			// The flag is appended as a literal rather than bound; it can only be 1 or 0.
			String query = new StringBuffer("SELECT * FROM ").append("ESSHWL").append(".")
			.append("ASYNCMASTERQUERYMONITOR")
			.append(" WHERE QUERYISRUNNING = ").append((queryIsRunning ? QUERY_RUNNING_TRUE : QUERY_RUNNING_FALSE))
			.toString();
			rs = db.query(query);
			
			// Rows are added in whatever order the database returns them, since the query has no
			// ORDER BY.
			while (rs.next()) {
				QueryAsyncMasterStatusResultDetailed queryResult = 
					new QueryAsyncMasterStatusResultDetailed(rs.getInt("SESSIONNUMBER"),
												  rs.getString("ESSNAME"), rs.getInt("LSSNUMBER"),
												  rs.getInt("SSID"));
				masterQuery.add(queryResult);
			}
		} catch (Exception ex) {
			// Any failure, including one while reading a row, throws away the rows already
			// collected.
			HWLog.log.error("AsyncMasterQuery", "getAllMasterQueriesWithIsRunning(boolean)",
												 new StringBuffer("Exception occured finding all the master ")
												 .append("queries; none will be returned to the caller: ")
												 .append(ex.toString()).toString());
			HWLog.log.exception("AsyncMasterQuery", "getAllMasterQueriesWithIsRunning(boolean)", ex);
			
			// An empty array, never null, as the method contract states. The finally block still
			// closes rs and db before this returns.
			return new QueryAsyncMasterStatusResultDetailed[0];
		} finally {
			// Cleanup the database connections
			try {
				// The result set is closed before its handler, and each close is logged separately
				// so one failure does not skip the other.
				if (rs != null) rs.close();
			} catch (SQLException ex) {
				HWLog.log.exception("AsyncMasterQuery", "getAllMasterQueriesWithIsRunning(boolean)", ex);
			}

			try {
				db.close();
			} catch (CSMDBException ex) {
				HWLog.log.exception("AsyncMasterQuery", "getAllMasterQueriesWithIsRunning(boolean)", ex);
			}
		}
		
		// Build the return object now
		return (QueryAsyncMasterStatusResultDetailed[])masterQuery.toArray(new QueryAsyncMasterStatusResultDetailed[masterQuery.size()]);
	}
}
