/*
 * Stores RPO samples for each consistency group in the Derby table SVCGMREPORTING.SESSIONRPODETAIL
 * and reads them back as session history and CSV exports. One instance is created lazily under
 * INIT_LOCK and shared, and each database method opens its own connection from the inherited
 * datasource and closes it in a finally block. Writes go through insertSessionRPO. Reads pick one
 * of four ordered SELECTs, depending on which time bounds are given, and pass it with
 * RpoHistoryProcessor to the inherited history and CSV helpers. Export constraints come from the
 * earliest and latest query times of each GMSVC sequence in the session's copy rules.
 */
package com.ibm.csm.server.log.db;

import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.results.CSVExportCmdResult;
import com.ibm.csm.common.results.CSVExportConstraints;
import com.ibm.csm.common.results.ExportHistoryCmdResult;
import com.ibm.csm.common.results.FileDataCmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.objects.SVCGMSessionRPO;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.derby.jdbc.EmbeddedDataSource;

public class SVCGMReportingDB extends AbstractReportingDB
{
	
	// sql string to delete information for a given sessionrpo
	private static final String deleteSessionRpoDetailSql = "DELETE FROM " + "SVCGMREPORTING" + 
		            ".SESSIONRPODETAIL WHERE ID = ?";

	/**
	 * Has no WHERE clause, so clear() removes every row of SESSIONRPODETAIL while leaving the
	 * schema and SYSPROPERTIES in place.
	 */
	private static final String deleteAllSessionRpoDetailSql = "DELETE FROM " + "SVCGMREPORTING"
		            +".SESSIONRPODETAIL";
	
	/**
	 * ID is left out because the schema declares it GENERATED ALWAYS AS IDENTITY; the seven
	 * placeholders are bound by position in insertSessionRPO, so the column list and the setter
	 * order must change together.
	 */
	private static final String insertSessionRPODetailSql = "INSERT INTO " + "SVCGMREPORTING"
		+ ".SESSIONRPODETAIL ( SESSIONNAME, SEQUENCENAME, QUERYTM, CGNAME, QINTERVAL, "
		+ "RPO, RPO_INT ) values( ?, ?, ?, ?, ?, ?, ?)";


	/*
	 *	History sql statements. 
	 *  The clause string selects all rpo details; the others add the session,
	 *  sequence and date conditions, ordered by the query time.
	 */
	private static final String selectSessionRPOClause = "SELECT SESSIONRPODETAIL.* FROM " + "SVCGMREPORTING"
        + ".SESSIONRPODETAIL ";

	private static final String selectSessionRPO = selectSessionRPOClause + " WHERE SESSIONNAME = ? and SEQUENCENAME = ?"
	        + " ORDER BY QUERYTM";
	private static final String selectSessionRPOAfter = selectSessionRPOClause + " WHERE SESSIONNAME = ? and SEQUENCENAME = ?"
	        + " and QUERYTM >= ? ORDER BY QUERYTM";
	private static final String selectSessionRPOBefore = selectSessionRPOClause + " WHERE SESSIONNAME = ? and SEQUENCENAME = ?"
	        + " and QUERYTM < ? ORDER BY QUERYTM";
	/**
	 * The start bound is inclusive and the end bound exclusive, so the ranges [t0,t1) and [t1,t2)
	 * never both return a row stamped exactly t1.
	 */
	private static final String selectSessionRPOBetween = selectSessionRPOClause + " WHERE SESSIONNAME = ? and SEQUENCENAME = ?"
	        + " and QUERYTM >= ? and QUERYTM < ? ORDER BY QUERYTM";

	
	/**
	 * The default max number of days worth of data that can be exported from the Session RPO
	 * table.
	 */
	private static final int DEFAULT_EXPORT_MAX_DAYS_SESSIONRPO_TABLE = 31;
	
	

	
	/**
	 * Holds the shared instance; it stays null until the first getReportingDB call and goes back
	 * to null through clearDB.
	 */
	private static SVCGMReportingDB db = null;
	private static Object INIT_LOCK = new Object();

	
	/**
	 * Only the datasource from the first call is used; later calls return the existing instance
	 * and ignore their argument until clearDB resets it.
	 */
	public static SVCGMReportingDB getReportingDB(EmbeddedDataSource datasource) {
		synchronized(INIT_LOCK)
		{
			if (db == null)
				db = new SVCGMReportingDB(datasource);
		}
		return db;
	}
	
	private SVCGMReportingDB(EmbeddedDataSource datasource)
	{
		this.datasource = datasource;
	}
	
	/**
	 * Reset the reporting database for testing
	 */
	protected static void clearDB(){
        // Takes the same lock as getReportingDB, so a reset cannot interleave with a lazy
        // creation.
        synchronized(INIT_LOCK){
            db = null;
        }
	}

	/**
	 * This method puts the associated SVCGMSessionRPO's in the collection
	 * into the reporting database.
	 * @param sessionRPOs            Session rpos to be inserted
	 */
	public void insertSessionRPOs(Collection<SVCGMSessionRPO> sessionRPOs) {
		// Each row is inserted with its own connection and commit, so the batch is not atomic: a
		// failed row is logged inside insertSessionRPO and the loop goes on with the next one.
		for (SVCGMSessionRPO sessionRPO : sessionRPOs) {
			insertSessionRPO(sessionRPO);
		}
	}
	
	/**
	 * This method puts the associated sessionrpo into the reporting database.
	 * @param sessionRPO             Session rpo to be inserted
	 */
	public void insertSessionRPO(SVCGMSessionRPO sessionRPO)
	{
		final String METHOD = "insertSessionRPO";
		
		PreparedStatement stmt = null;
		Connection conn = null;
		try {
			conn = datasource.getConnection();
			// With auto-commit off, the inserted row only becomes permanent at the explicit commit
			// after execute.
			conn.setAutoCommit(false);
			stmt = conn.prepareStatement(insertSessionRPODetailSql, 
					PreparedStatement.RETURN_GENERATED_KEYS);
			// Parameters 1 to 7 follow the column list of insertSessionRPODetailSql: session,
			// sequence, query time, group, interval, text RPO and numeric RPO.
			stmt.setString(1, sessionRPO.getSessionName());
			stmt.setString(2, sessionRPO.getSequenceName());
			stmt.setTimestamp(3, sessionRPO.getQueryTM());
			stmt.setString(4, sessionRPO.getCgName());
			stmt.setInt(5, sessionRPO.getInterval());
			stmt.setString(6, sessionRPO.getRPO());
			stmt.setLong(7, sessionRPO.getRPO_INT());
			stmt.execute();
			conn.commit();
		}
		catch (SQLException sqle) {
			// The failure is logged and traced but not rethrown, so callers cannot tell whether
			// the row was stored.
			RMLog.log.exception(this, METHOD, sqle);
			traceSQLException(sqle, METHOD);
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (SQLException e) {
					RMLog.log.exception(this, "insertSessionRPO", e);
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (SQLException e) {
					RMLog.log.exception(this, "insertSessionRPO", e);
				}
			}
		}
	}

	/**
	 * This method gets the primary key id for the entry in the table for the given session name
	 * @param tableName name of the table that holds the id
	 * @param sessionName name of the session
	 */
	private Collection<Long> getIDs(String tableName, String sessionName) {
		final String METHOD = "getIDs";
		PreparedStatement stmt = null;
		Collection<Long> ids = new ArrayList<Long>();
		Connection conn = null;
		try {
			conn = datasource.getConnection();
			// The table name is concatenated into the SQL; only the session name is bound as a
			// parameter.
			stmt = conn.prepareStatement("SELECT ID FROM " + tableName + " WHERE SESSIONNAME = ?");
			Object[] inserts = { sessionName };
			DBCmdHandler.setupPreparedStatementInserts(stmt, inserts);
			
			ResultSet rs = stmt.executeQuery();
			// The list is empty when no row matches, and also when the query fails, because the
			// exception is only logged.
			while(rs.next()) {
				ids.add(rs.getLong(1));
			}
		}
		catch (SQLException e) {
			RMLog.log.exception(this, METHOD, e);
		}
		finally {
			if (null != stmt) {
				try {
					stmt.close();
				}
				catch (SQLException e) {
					RMLog.log.exception(this, "getIDs", e);
				}
			}
			if (null != conn) {
				try {
					conn.close();
				}
				catch (SQLException e) {
					RMLog.log.exception(this, "getIDs", e);
				}
			}
		}
		return ids;
	}

	@Override
	public ExportHistoryCmdResult getSessionRPO(String sessionName, String sequenceName, Date startTime, 
			Date endTime) 
	{
		ExportHistoryCmdResult csvdata;
		
		// The null-ness of the two bounds picks the query and its parameter count. For example,
		// startTime set and endTime null selects selectSessionRPOAfter with three parameters, and
		// both null selects selectSessionRPO with two.
		if (startTime == null && endTime == null){
			csvdata = getSessionHistory( selectSessionRPO, 
					new Object[]{sessionName,  sequenceName }, 
							RpoHistoryProcessor.getProcessor());
		}
		else if (startTime == null){
			csvdata = getSessionHistory(selectSessionRPOBefore, 
					new Object[]{sessionName, sequenceName, endTime }, 
					RpoHistoryProcessor.getProcessor());
		}
		else if (endTime == null){
			csvdata = getSessionHistory( selectSessionRPOAfter, 
					new Object[]{ sessionName, sequenceName, startTime }, 
					RpoHistoryProcessor.getProcessor());
			
		}
		else {
			csvdata = getSessionHistory( selectSessionRPOBetween, 
					new Object[]{sessionName, sequenceName, startTime, endTime}, 
					RpoHistoryProcessor.getProcessor());
		}
		
		return csvdata;
	}

	@Override
	public FileDataCmdResult getSessionRPOCSVData(String sessionName, String sequenceName, 
			Date startTime, Date endTime) 
	{
		// Runs the same bound-dependent query as getSessionRPO, then turns that result into CSV
		// file data with the same processor.
		ExportHistoryCmdResult csvdata = getSessionRPO(sessionName, sequenceName, startTime, endTime);
		return getSessionHistoryCSVData( sessionName, sequenceName, csvdata, RpoHistoryProcessor.getProcessor());
	}

	@Override
	public CSVExportCmdResult getSessionRPOExport(
			String sessionName, String sequenceName) 
	{

		return getSessionHistoryCSV(
				selectSessionRPO,
				new String[]{sessionName, sequenceName},
				RpoHistoryProcessor.getProcessor());
	}

	@Override
	public CSVExportCmdResult getSessionRPOExportAfter(
			String sessionName, String sequenceName, Date startTime) 
	{

		return getSessionHistoryCSV(
				selectSessionRPOAfter,
				new Object[]{ sessionName, sequenceName, startTime},
				RpoHistoryProcessor.getProcessor());
	}

	@Override
	public CSVExportCmdResult getSessionRPOExportBefore(
			String sessionName, String sequenceName, Date endTime) 
	{

		return getSessionHistoryCSV(
				selectSessionRPOBefore,
				new Object[]{ sessionName, sequenceName, endTime},
				RpoHistoryProcessor.getProcessor());
	}

	@Override
	public CSVExportCmdResult getSessionRPOExportBetween(
			String sessionName, String sequenceName, Date startTime, Date endTime) 
	{
		return getSessionHistoryCSV(
				selectSessionRPOBetween,
				new Object[]{ sessionName, sequenceName, startTime, endTime},
				RpoHistoryProcessor.getProcessor());
	}

	
	/**
	 * Any SQLException from reading the constraints is turned into the error fields of the
	 * returned object: message key, the exception text as insert, and the current time as base
	 * date. Callers always get a constraints object back and never an exception.
	 */
	public CSVExportConstraints getCSVExportConstraints(
			String sessionName)
	{
		final String METHOD = "getCSVExportConstraints";
		Log.entry(this, METHOD);
		CSVExportConstraints constraints = new CSVExportConstraints();
		
		Connection conn = null;
		PreparedStatement stmt = null;
		try{	
			conn = datasource.getConnection();

			//now we determine min, max dates for all sequences
			readInConstraints(conn, sessionName, constraints, CSVExportConstraints.DataType.rpo);
			

		}
		catch(SQLException sqle)
		{
			traceSQLException(sqle, METHOD);
			constraints.setMsgKey( "IWNR1272E");
			constraints.setInserts( new String[]{sqle.getMessage()});
			constraints.setBaseDate( new Date() );
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (SQLException e) {
					RMLog.log.exception(this, METHOD, e);
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (SQLException e) {
					RMLog.log.exception(this, METHOD, e);
				}
			}
		}

		return constraints;
		
	}
	
	/**
	 * 
	 * @param conn
	 * @param sessionName
	 * @param constraints
	 * @param type - metrics or rpo
	 * @throws SQLException
	 */
	private void readInConstraints(Connection conn, String sessionName, 
			CSVExportConstraints constraints, CSVExportConstraints.DataType type) throws SQLException
	{
		final String METHOD = "readConstraints";
		Log.entry(this, METHOD);
		
		//the sequences are found in the session's copy rules
		StateMgr sm = StateMgr.getStateMgr(sessionName);
		
		// The sequences come from the session's copy rules held by StateMgr, not from the table,
		// so a sequence that has rows but is no longer in the copy rules gets no constraint.
		Collection<Sequence> sequences = sm.getCopyRules().getSequences().values();
		
		//now we determine min, max dates for all sequences
		for(Sequence seq : sequences)
		{
			Log.trace(this, METHOD, seq.toString());
			
			// only GMSVC sequences have rpo data
			if("GMSVC".equals(seq.getInternalSeqType())){
				Date [] rpoDates = getDates(conn, sessionName, seq.getName());
				if (rpoDates [0] != null) {	// If there is no min date, then don't include the seq. Assumption is that the max date will be null (i.e. there are no records).
					CSVExportConstraints.Constraint c = new CSVExportConstraints.Constraint(seq.getName(), 
																						    type, 
																						    rpoDates[0],
																						    rpoDates[1]);
					constraints.addConstraint(c);
				}
			}
		}
	}
	
	private Date [] getDates(Connection conn, 
			String sessionName, String sequenceName)
	throws SQLException {
		final String METHOD = "getDates";
		
		Log.entry(this, METHOD);
		
		// MIN and MAX without GROUP BY always return one row; when nothing matches, both values
		// are SQL NULL, which is what the null check in readInConstraints relies on.
		String sql = "SELECT MIN(QUERYTM), MAX(QUERYTM) FROM " +
			"SVCGMREPORTING" + ".SESSIONRPODETAIL WHERE SESSIONNAME = ? AND SEQUENCENAME = ?";
		
		PreparedStatement stmt = conn.prepareStatement(sql);
		DBCmdHandler.setupPreparedStatementInserts(stmt, new Object[]{sessionName, sequenceName});
		
		Log.trace(this, METHOD, "sql: " + stmt.toString());
		
		Date[] dates = new Date [2];
		ResultSet rs = stmt.executeQuery();
		// This loop runs exactly once because of the single aggregate row; dates starts as two
		// nulls.
		while (rs.next()) {
			Date start = rs.getDate(1);
			Log.trace(this, METHOD, "start date: " + start);
			Date end = rs.getDate(2);
			Log.trace(this, METHOD, "end date: " + end);
			dates[0] = start;
			dates[1] = end;
		}
		return dates;
	}
	
	/**
	 * This method deletes the sessionrpo's for a specific session
	 * @param  sessionName is the name of the session to delete
	 **/
	public void deleteSessionRPO(String sessionName) {
		final String METHOD = "deleteSessionRPO";
		RMLog.log.entry(this, METHOD, sessionName);
		
		
		// Rows are found by ID first and then deleted one at a time, each with its own connection.
		// A failed delete is only traced, and rows inserted after the ID lookup are not removed.
		Collection<Long> ids = getIDs("SVCGMREPORTING" + ".SESSIONRPODETAIL", sessionName);
		for (Long id : ids) {

			genericDelete(SVCGMReportingDB.deleteSessionRpoDetailSql, id);
		}
		RMLog.log.exit(this, METHOD);

	}
	
	
	/**
	 * The SQL must have exactly one parameter, which is bound to the given row ID.
	 */
	private boolean genericDelete(String sql, long id) {
		final String METHOD = "genericDelete";
		
		PreparedStatement stmt = null;
		Connection conn = null;
		boolean successful = false;
		try {
			conn = datasource.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setLong(1, id);
			successful = stmt.execute();
			
		} catch (SQLException sqle)
		{
			traceSQLException(sqle, METHOD);
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					RMLog.log.exception(this, METHOD, e);
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					RMLog.log.exception(this, METHOD, e);
				}
			}
		}
		return successful;
	}
	
	
	/**
	  * This method deletes everything in the database.
	*/
	public void clear()
	{
		final String METHOD = "clear";
		PreparedStatement stmt = null;
		Connection conn = null;
		RMLog.log.trace(this, METHOD, "Clearing Reporting Information");

		try {
			conn = datasource.getConnection();
			// Removes all rows at once, unlike deleteSessionRPO, which deletes row by row per
			// session.
			stmt = conn.prepareStatement(SVCGMReportingDB.deleteAllSessionRpoDetailSql);
			stmt.execute();
			stmt.close();
		} catch (SQLException sqle)
		{
			traceSQLException(sqle, METHOD);
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					RMLog.log.exception(this, METHOD, e);
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					RMLog.log.exception(this, METHOD, e);
				}
			}
		}
	}

	
	/**
	 * Specific Result set processor for use by the CSV conversion methods. This class
	 * understands how to read the rpo rows from the derby db into the rows in 
	 * the .csv files.
	 */
	private static class RpoHistoryProcessor extends ReportingResultSetProcessor {
		/**
		 * These are 1-based JDBC column positions in SELECT SESSIONRPODETAIL.*; ID is column 1, so
		 * the numbers follow the column order of the CREATE TABLE in SVCGMReportingSchema.
		 */
		private static int SESSIONNAME = 2;
		private static int SEQUENCENAME = 3;
		private static int QUERYTM = 4;
		private static int CGNAME = 5;
		private static int QINTERVAL = 6;
		private static int RPO = 7;
		private static int RPO_INT = 8;


		/**
		 * Lazily created shared processor; the processor keeps no per-call state, so every query
		 * path can reuse it.
		 */
		private static RpoHistoryProcessor processor = null;
		private static final Object LOCK = new Object();

		/**
		 * The order of the labels sets the CSV header order, and the labels double as the keys of
		 * each row map built in buildHistoryMap.
		 */
		private static List<String> RPO_HEADER_LIST;
		static {
			List<String> list = new ArrayList<String>();
			list.add("Query Time");
			list.add("Session Name");
			list.add("Role Pair Name");	
			list.add("Consistency Group Name");
			list.add("Query Interval (secs)");
			list.add("Data Exposure (hh:mm:ss)");
			list.add("Data Exposure (milliseconds)");
			RPO_HEADER_LIST = Collections.unmodifiableList(list);
		}

		
		public static RpoHistoryProcessor getProcessor() {
			synchronized(LOCK) {
				if (processor ==null) {
					processor = new RpoHistoryProcessor();
				}
			}
			return processor;
		}

		@Override
		public List<String> getHeader() {
			return RPO_HEADER_LIST;
		}

		@Override
		public int getExportMaxDays() {
			// Reads the limit from configuration and falls back to 31 days when the property is
			// not set.
			int exportMaxDays = CSMConfiguration.get(
					"db.sessionrpo.export.max.days",
					DEFAULT_EXPORT_MAX_DAYS_SESSIONRPO_TABLE);
			return exportMaxDays;
		}

		@Override
		public Map<String, Object> buildHistoryMap(ResultSet rs)
		throws SQLException {
			// Values are keyed by header label; a HashMap keeps no insertion order, so
			// RPO_HEADER_LIST is the only record of column order.
			Map<String, Object> map = new HashMap<String, Object>();
			int i = 0;
			// Keep ordered

			// If you add another column to the ResultSet, you must add the column 
			// in the same order to the RPO_HEADER_LIST

			map.put( RPO_HEADER_LIST.get(i++), rs.getTimestamp(QUERYTM) );
			map.put( RPO_HEADER_LIST.get(i++), rs.getString(SESSIONNAME) );
			map.put( RPO_HEADER_LIST.get(i++), rs.getString(SEQUENCENAME) );
			map.put( RPO_HEADER_LIST.get(i++), rs.getString(CGNAME) );
			// JDBC getInt and getLong return 0 for SQL NULL, so a missing interval or numeric RPO
			// shows up as 0 rather than as empty.
			map.put( RPO_HEADER_LIST.get(i++), rs.getInt(QINTERVAL) );
			map.put( RPO_HEADER_LIST.get(i++), rs.getString(RPO) );
			map.put( RPO_HEADER_LIST.get(i++), rs.getLong(RPO_INT) );

			return map;
		}

		@Override
		public File buildOutputFileName(String sessionName, String sequenceName)
		throws IOException {


			// Delegates to the inherited three-argument builder, with "rpo" as the type part of
			// the name.
			return buildOutputFileName( sessionName, sequenceName, getType() );
		}

		@Override
		public String getType() {
			return "rpo";
		}

		@Override
		public int getQueryTimeColumn() {
			// Returns 4, the position of QUERYTM in the row, so the base class can read the
			// timestamp of each row.
			return QUERYTM;

		}

		@Override
		public String getOutputFileName(String sessionName, String sequenceName)
		{
			return getOutputFileName(sessionName, sequenceName, getType());
		}

		/**
		 * Provide an estimate of how long the per row String will be:
		 * a fixed part plus two chars per char of the session name.
		 */
		@Override
		public int estimatedLineSize(String sessionName)
		{
			// For example, a session named "PROD1" (5 characters) gives 60 + 2*5 = 70 characters.
			return 60 + 2*sessionName.length();
		}
	}

}
