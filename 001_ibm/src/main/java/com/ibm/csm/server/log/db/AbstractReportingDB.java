/*
 * Builds session history reports from the embedded reporting database and exports them as CSV.
 * Callers pass a SELECT and an inserts array holding the session name, the role-pair name and,
 * optionally, a start and an end date. getSessionHistory checks the date range, runs the query and
 * gathers rows into maps through a ReportingResultSetProcessor. The processor supplies the column
 * names, the time column, the day limit and the file names. getSessionHistoryCSVData turns those
 * maps into CSV bytes in memory, and getSessionHistoryCSV chains both steps and writes the bytes
 * to the processor's output file. datasource must be set before any query runs.
 */
package com.ibm.csm.server.log.db;

import com.ibm.csm.common.results.CSVExportCmdResult;
import com.ibm.csm.common.results.ExportHistoryCmdResult;
import com.ibm.csm.common.results.FileDataCmdResult;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.util.SystemUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.derby.jdbc.EmbeddedDataSource;

/**
 * AbstractReportingDB
 * Base class for session history reporting and CSV export.
 */
public abstract class AbstractReportingDB {
	public abstract ExportHistoryCmdResult getSessionRPO(String session, String sequence, Date startdate, Date enddate);
	public abstract CSVExportCmdResult getSessionRPOExport(String session, String sequence);
	public abstract CSVExportCmdResult getSessionRPOExportAfter(String session, String sequence, Date startdate);
	public abstract CSVExportCmdResult getSessionRPOExportBefore(String session, String sequence, Date enddate);
	public abstract CSVExportCmdResult getSessionRPOExportBetween(String session, String sequence, Date startdate, Date enddate);
	public abstract FileDataCmdResult getSessionRPOCSVData(String sessionName, String sequenceName, Date startdate, Date enddate);
	
	/** The embedded data source */
	protected EmbeddedDataSource datasource = null;
	
	/** Separator between fields on one line */
	protected static final String CSV_SEPARATOR = ",";
	
	/**
	 * getSessionHistory
	 * @param select
	 * @param inserts
	 * @param processor
	 * @return
	 */
	protected ExportHistoryCmdResult getSessionHistory(String select, Object[] inserts, ReportingResultSetProcessor processor) {
		final String METHOD = "getSessionHistory";
		Log.entry(this, METHOD);
		// inserts[0] and inserts[1] must be Strings; a shorter array or another type fails here
		// with an unchecked exception.
		String sessionName = (String) inserts[0];
		String sequenceName= (String)inserts[1];
		Log.trace(this, METHOD, "Retrieving session history for session " + sessionName + " sequence "+ sequenceName);

		ExportHistoryCmdResult result = new ExportHistoryCmdResult();

		int exportMaxDays = processor.getExportMaxDays();	
		
	
		// The range is checked before a connection is opened; on failure the message carries the
		// day limit as its only insert.
		if (!validDateRange(inserts, exportMaxDays)) {
			return new ExportHistoryCmdResult("IWNR1273E",
					new String[] { new Integer(exportMaxDays).toString() } );
		}

		// The success message is set up front; the range, no-data and SQL error paths return a
		// different result object instead.
		result.setMsgKey("IWNR1284I");
		result.setInserts(new String[] { sessionName});
		result.setBaseDate(new Date());
		result.setSession(sessionName);
		
		Connection conn = null;
		PreparedStatement stmt = null;
				
		try {
			conn = datasource.getConnection();
			stmt = conn.prepareStatement(select);
			Object[] sqlInserts = processSQLInsertParameters(inserts);
			DBCmdHandler.setupPreparedStatementInserts(stmt, sqlInserts);
			ResultSet rs = stmt.executeQuery();
			// This call moves onto the first row, and processResultSet reads that row before
			// advancing, so none is skipped. An empty result returns early, and the finally block
			// still closes the statement and connection.
			if (!rs.next()) {				
				return createNoDataReturnedMessage(inserts);	
			}
			processResultSet(rs, result, exportMaxDays, inserts, processor);
			// The column list is attached only on success; processExportResults uses it to order
			// the CSV columns.
			result.setHeader(processor.getHeader());
		} catch (SQLException sqle) {	
			// An SQL failure replaces the result entirely, dropping the success message and any
			// lines.
			result = traceSQLException(sqle, METHOD);
		} finally {
			// Under JDBC, closing the statement also closes its result set; close failures are
			// logged and not rethrown.
			if (stmt != null) try { stmt.close(); } catch (SQLException ignore) 
							{Log.exception(this, METHOD, ignore);}
			if (conn != null) try { conn.close(); } catch (SQLException ignore) 
							{Log.exception(this, METHOD, ignore);}
		}
		Log.exit(this, METHOD, result);
	    return result;
	}

	
	
	/**
	 * getSessionHistoryCSVData
	 * Generate csv data
	 * @param sessionName
	 * @param sequenceName
	 * @param csvdata
	 * @param processor
	 * @return
	 */
	public FileDataCmdResult getSessionHistoryCSVData(String sessionName, String sequenceName, ExportHistoryCmdResult csvdata, ReportingResultSetProcessor processor) {
		final String METHOD = "getSessionHistoryCSVData";
		String filename = processor.getOutputFileName(sessionName, sequenceName);
		
		// Only the two names are passed, so the export header built here never has start or end
		// date lines.
		Object[] inserts = {sessionName, sequenceName};
		// The result starts with the query's message, so a failed query is handed back with its
		// own key and inserts.
		FileDataCmdResult result = new FileDataCmdResult(csvdata.getMsgKey(), csvdata.getInserts(), csvdata.getBaseDate());
		if (!csvdata.isSuccessful()) {
			return result;
		}
		
		String exportHeader = buildExportHeader(inserts);
		String header = buildHeader(processor.getHeader());
		int lines = csvdata.getLines().size();
		// The initial capacity is an estimate in characters. For example, a 150-character export
		// header, a 90-character column line and 1,000 rows at 60 characters give 60,240; the
		// stream grows if this is exceeded.
		int initsize = exportHeader.length() + header.length() + (lines * processor.estimatedLineSize(sessionName));
		Log.debug(this, METHOD, "Initializing byte array to size " + initsize);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(initsize);
		PrintWriter pw = new PrintWriter(baos);
		pw.println(exportHeader);
		pw.println(header);
		processExportResults(csvdata, pw);
		pw.flush();
		
		// PrintWriter swallows I/O errors, so checkError is the only way to learn that writing
		// failed.
		if (pw.checkError()) { 
			Log.debug(this, METHOD, "There was an error flushing the export print writer.");
			return new FileDataCmdResult("IWNR1272E", new String[] { "UNKNOWN ERROR" });
		}
		
		result.setFilename(filename);
		result.setData(baos.toByteArray());
		// The encoding name travels with the bytes so the reader can decode them.
		result.setEncoding(SystemUtils.getDefaultCharset().name());
		return result;
	}
	
	/**
	 * getSessionHistoryCSV
	 * Export the session history to a CSV file
	 * @param select
	 * @param inserts
	 * @param processor
	 * @return
	 */
	protected CSVExportCmdResult getSessionHistoryCSV(String select, Object[] inserts, ReportingResultSetProcessor processor) {
		final String METHOD = "getSessionHistoryCSV";
		Log.entry(this, METHOD);		
		String sessionName = (String) inserts[0];
		String sequenceName = (String) inserts[1];
		File fileName = null;
		CSVExportCmdResult result = new CSVExportCmdResult();
		
		try {
			// The output file is resolved before the query runs, so a path problem fails without
			// touching the database.
			fileName = processor.buildOutputFileName(sessionName, sequenceName);
		} catch (IOException e) {
			Log.exception(this, METHOD, e);
			return new CSVExportCmdResult("IWNR1272E", new String[] { e.getMessage() } );
		}

		// Each stage's failure is returned with that stage's message key and inserts.
		ExportHistoryCmdResult csvexport = getSessionHistory(select, inserts, processor);
		if (!csvexport.isSuccessful()) {
			return new CSVExportCmdResult(csvexport.getMsgKey(), csvexport.getInserts());
		}

		FileDataCmdResult data = getSessionHistoryCSVData(sessionName, sequenceName, csvexport, processor);
		if (!data.isSuccessful()) {
			return new CSVExportCmdResult(data.getMsgKey(), data.getInserts());
		}
		
		// The success details are set before writing; if the write fails, the key and inserts are
		// replaced by the error while the file name and session stay.
		result.setMsgKey("IWNR1262I");
		result.setFileName(fileName.getAbsolutePath());
		result.setInserts(new String[] { sessionName, fileName.getAbsolutePath() });
		result.setBaseDate(new Date());
		result.setSession(sessionName);

		try {
			// Files.write creates the file or truncates an existing one; the line count is
			// recorded only after the write succeeds.
			Files.write(fileName.toPath(), data.getData());
			result.setLines(csvexport.getLines().size());
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
			result.setMsgKey("IWNR1272E");
			result.setInserts(new String[] { e.getLocalizedMessage() });			
		}

		Log.exit(this, METHOD, result);
	    return result;
	}

	
	/**
	 * addDay
	 * Add one day for inserts[3] so that the between date range includes the end date in CSV Export
	 * @param date
	 * @return
	 */
	private long addDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar arithmetic handles month and year rollover: the last day of a month plus one
		// gives the first of the next, keeping the time of day.
		cal.add(Calendar.DATE, 1);
		return cal.getTimeInMillis();
	}
	/**
	 * processSQLInsertParameters
	 * @param inserts
	 * @return
	 */
	private Object[] processSQLInsertParameters(Object[] inserts) {
		Object[] sqlInserts = new Object[inserts.length];
		// The names pass through as given; only the dates are converted to SQL Timestamps.
		sqlInserts[0] = inserts[0];
		sqlInserts[1] = inserts[1];
		if (inserts.length > 2) {
			Date dt = (Date) inserts[2];
			sqlInserts[2] = new Timestamp(dt.getTime());
		}
		if (inserts.length > 3) {
			Date dt = (Date) inserts[3];
			// For example, an end date at midnight of day 10 is bound as midnight of day 11.
			sqlInserts[3] = new Timestamp(addDay(dt));
		}
		return sqlInserts;
	}
	
	/**
	 * validDateRange
	 * @param inserts
	 * @param exportMaxDays
	 * @return
	 */
	private boolean validDateRange(Object []inserts, int exportMaxDays) {
		boolean validate = true;
		// The check applies only when both dates are given. With exportMaxDays 30 and a start on
		// day 1, the limit is day 31. An end on day 30 passes, while an end on day 31 fails
		// because before is strict.
		if (inserts.length > 3) {
			Calendar startDate = Calendar.getInstance();
			Calendar endDate = Calendar.getInstance();
			startDate.setTime((Date) inserts[2]);
			startDate.add(Calendar.DATE, exportMaxDays);
			endDate.setTime((Date) inserts[3]);
			validate = endDate.before(startDate);
		}
		return validate;
	}
	

	/**
	 * createNoDataReturnedMessage
	 * @param inserts
	 * @return
	 */
	private ExportHistoryCmdResult createNoDataReturnedMessage(Object[] inserts) {
		ExportHistoryCmdResult result = new ExportHistoryCmdResult();
		result.setMsgKey("IWNR1274E");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String startDate = "";
		String endDate = "";
		// Dates are formatted as yyyy-MM-dd for the message, and missing dates become empty
		// strings.
		if (inserts.length > 2) startDate = sdf.format((Date)inserts[2]);
		if (inserts.length > 3) endDate = sdf.format((Date)inserts[3]);
		result.setInserts(new String[] {startDate, endDate});
		result.setBaseDate(new Date());
		return result;
	}
	
	/**
	 * processResultSet
	 *   create map objects
	 *   determine the last date to read
	 * Records are read until one is not before the start date (or the first record's day)
	 * plus exportMaxDays.
	 * @param rs
	 * @param result
	 * @param exportMaxDays
	 * @param inserts
	 * @param processor
	 * @throws SQLException
	 */
	private void processResultSet(ResultSet rs, ExportHistoryCmdResult result, int exportMaxDays, Object[] inserts, ReportingResultSetProcessor processor) throws SQLException {		
		boolean firstTime = true;
		Calendar currentDateInRecord = Calendar.getInstance();
		Calendar lastDateToSelect = Calendar.getInstance();
		List<Map<String, Object>> lines = new LinkedList<Map<String, Object>>();
		
		do {			
			if (firstTime) {
				// With a start date, the cutoff is that date plus exportMaxDays, keeping its time
				// of day.
				if (inserts.length > 2 ) {
					lastDateToSelect.setTime((Date)inserts[2]);
					lastDateToSelect.add(Calendar.DATE, exportMaxDays);
				} else {
					// getTimestamp is with queryTime column
					lastDateToSelect.setTimeInMillis(rs.getTimestamp(processor.getQueryTimeColumn()).getTime());
					// Without a start date, the cutoff is midnight of the first record's day plus
					// exportMaxDays. For example, with 7 days and a first record at 14:25 on day
					// 3, rows from day 10 at 00:00 onward are excluded.
					lastDateToSelect.set(Calendar.HOUR_OF_DAY, 0);
					lastDateToSelect.set(Calendar.MINUTE, 0);
					lastDateToSelect.set(Calendar.SECOND, 0);
					lastDateToSelect.set(Calendar.MILLISECOND, 0);
					lastDateToSelect.add(Calendar.DATE, exportMaxDays);
				}
				firstTime = false;
			}
			// getTimestamp is with queryTime column
			currentDateInRecord.setTimeInMillis(rs.getTimestamp(processor.getQueryTimeColumn()).getTime());
			
			// only records before lastDateToSelect are included
			if (!currentDateInRecord.before(lastDateToSelect)) break;

	        // Reading stops at the first record not before the cutoff, and rows after it are not
	        // read. Rows that pass become maps, which processExportResults reads by the header's
	        // column names.
	        Map<String, Object> map = processor.buildHistoryMap(rs);
            lines.add(map);
               
		} while (rs.next());		

		// Now save the readings back to the result object.
		result.setLines(lines);
	}

	/**
	 * processExportResults
	 * @param data
	 * @param pw
	 */
	private void processExportResults(ExportHistoryCmdResult data, PrintWriter pw) {
		List<Map<String, Object>> lines = data.getLines();
		List<String> header = data.getHeader();
		
		// Without lines or a column list nothing is written, leaving only the two header parts.
		if (lines == null || header == null) return;

		for (Map<String, Object> map : lines) {
			StringBuilder sb = new StringBuilder();
			String sep = "";
	
			for (String key : header) {
				// Values follow the column list order and are written unquoted through their
				// string form; a key missing from the map writes the text null.
				sb.append(sep).append(map.get(key));
				sep = CSV_SEPARATOR;
			}
	
			pw.println(sb.toString());
		}
	}
	
	
	/**
	 * buildExportHeader
	 * @param inserts
	 * @return
	 */
	private String buildExportHeader(Object[] inserts) {
		StringBuffer sb = new StringBuffer();
		String sessionName = (String) inserts[0];
		String sequenceName = (String) inserts[1];
		// The timestamp uses the default locale at medium length and is quoted because such
		// formats can contain commas.
		DateFormat df = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM,
				SimpleDateFormat.MEDIUM, Locale.getDefault());
		String date = df.format(new Date());
				
		// Each line ends with this separator, and the caller's println adds one more, so a blank
		// line follows the export header.
		String sep = System.getProperty("line.separator", "\n");
		sb.append("#Generated at:," + "\"" + date + "\"" + sep);
		if (sessionName.contains(","))
			sessionName = "\"" + sessionName + "\"";     // Quote a session name that contains a comma
		sb.append("#Session Name:," + sessionName + sep);
		sb.append("#Role Pair:," + sequenceName + sep);
		df = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());		
		// The start and end lines appear only when the inserts carry dates.
		if (inserts.length > 2) {
			date = df.format(inserts[2]);
			sb.append("#Start Date:," + "\"" + date + "\"" + sep );
		}
		if (inserts.length > 3) {
			date = df.format(inserts[3]);
			sb.append("#End Date:," + "\"" + date + "\"" + sep);
		}
		return sb.toString();
	}
	
	/**
	 * buildHeader
	 * @param list
	 * @return
	 */
	private String buildHeader(List<String> list) {
		// Joins the names with commas; an empty list gives an empty line.
		String separator = "";
		StringBuilder sb = new StringBuilder();
		
		for (String s : list) {		
			sb.append(separator).append(s);
			separator = CSV_SEPARATOR;
		}

		return sb.toString();
	}
	
	/**
	 * Trace the SQLException
	 * @param sqle
	 * @param method
	 * @return
	 */
	protected ExportHistoryCmdResult traceSQLException(SQLException sqle, String method)
	{		
		// Logs the message and stack trace, then walks the getNextException chain recursively, so
		// a chain of A to B to C logs all three.
		RMLog.log.warning(this, method, sqle.getMessage());
		RMLog.log.exception(this, method, sqle);
		
        SQLException nextException = sqle.getNextException();
        if (nextException != null) {
        	RMLog.log.warning(this, method, "Next Exception = "+nextException.getMessage());
        	traceSQLException(nextException, method);
        }
        
		// The returned result uses only the outermost exception's message; the results of the
		// recursive calls are discarded.
		ExportHistoryCmdResult result = new ExportHistoryCmdResult();
		result.setMsgKey("IWNR1272E");
		result.setInserts(new String [] { sqle.getMessage() } );
		result.setBaseDate(new Date());
		
		return result;
	}
	
}
