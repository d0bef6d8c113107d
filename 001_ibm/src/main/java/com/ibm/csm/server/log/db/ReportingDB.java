/*
 * Opens one connection to the log database per call. For each row, historyID finds or inserts the
 * LSSOOSHISTORY row of the row's session and sequence name, and that ID becomes the first value of
 * the detail row.
 */
package com.ibm.csm.server.log.db;

import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.objects.LssOosHistory;
import com.ibm.csm.server.log.RMLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

/**
 * Writes the out of sync history of the logical subsystems of an ESS Global Mirror session into the
 * reporting tables (ReportingSchema): one LSSOOSHISTORY row per session and role pair, and a detail
 * row per query and LSS.
 */
public class ReportingDB {

	private static final String SELECT_HISTORY = "SELECT ID FROM TPCRREPORTING.LSSOOSHISTORY WHERE SESSIONNAME = ? AND SEQUENCENAME = ?";

	private static final String INSERT_HISTORY = "INSERT INTO TPCRREPORTING.LSSOOSHISTORY (SESSIONNAME, SEQUENCENAME) VALUES (?, ?)";

	private static final String INSERT_DETAIL = "INSERT INTO TPCRREPORTING.LSSOOSHISTORYDETAIL"
			+ " (LSSOOSHISTORYID, QUERYTM, HWTIME, QINTERVAL, SESSIONNUMBER, BOX, LSS, OOS) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

	private ReportingDB() {
	}

	/**
	 * Stores the rows; a failure is logged, and the rows are not stored.
	 */
	public static void insertLssOosHistory(Collection<LssOosHistory> rows) {
		// A failure at any row ends the loop and is logged, and the rows after it are not tried.
		try (Connection conn = DB.getDB().getDatasource().getConnection()) {
			for (LssOosHistory row : rows) {
				try (PreparedStatement stmt = conn.prepareStatement(INSERT_DETAIL)) {
					// The eight values fill the placeholders in INSERT_DETAIL column order, with
					// the history ID first.
					DBCmdHandler.setupPreparedStatementInserts(stmt, new Object[] { historyID(conn, row), row.getQueryTime(),
							row.getHwTime(), row.getInterval(), row.getSessionNumber(), row.getBoxName(), row.getLss(), row.getOos() });
					stmt.execute();
				}
			}
		} catch (SQLException e) {
			RMLog.log.exception(ReportingDB.class, "insertLssOosHistory", e);
		}
	}

	/** The ID of the history row of the row's session and role pair, inserted when there is none. */
	private static long historyID(Connection conn, LssOosHistory row) throws SQLException {
		Object[] names = { row.getSessionName(), row.getSequenceName() };
		// Runs for every row, e.g. for two rows of session S and sequence H, the first inserts the
		// history row and the second one's select finds its ID.
		try (PreparedStatement select = conn.prepareStatement(SELECT_HISTORY)) {
			DBCmdHandler.setupPreparedStatementInserts(select, names);
			ResultSet rs = select.executeQuery();
			if (rs.next())
				return rs.getLong(1);
		}
		// The ID is not part of the insert, so it is read back from the generated keys; exactly
		// one key row is expected.
		try (PreparedStatement insert = conn.prepareStatement(INSERT_HISTORY, PreparedStatement.RETURN_GENERATED_KEYS)) {
			DBCmdHandler.setupPreparedStatementInserts(insert, names);
			insert.execute();
			ResultSet keys = insert.getGeneratedKeys();
			keys.next();
			return keys.getLong(1);
		}
	}
}
