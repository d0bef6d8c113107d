/*
 * Subclasses supply the schema name and its entries; create looks the name up in the database
 * metadata and, when it is absent, applies the entries with auto-commit turned off.
 */
package com.ibm.csm.server.log.db;

import com.ibm.csm.server.log.RMLog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A schema of the log database. Its entries are run in order, in one transaction, when the
 * schema does not exist yet; a schema that exists is left as it is. An entry that fails, such as
 * an index whose name the schema already holds, is logged and the next entries still run.
 */
public abstract class DBSchema {

	public abstract String getSchemaName();

	public abstract DBEntry[] getSchema();

	/**
	 * Creates the schema in the database of the connection unless it exists.
	 */
	public void create(Connection conn) throws SQLException {
		if (exists(conn)) {
			return;
		}
		// The caller's auto-commit setting is saved here and restored in finally, whatever
		// happens.
		boolean autoCommit = conn.getAutoCommit();
		conn.setAutoCommit(false);
		try {
			for (DBEntry entry : getSchema()) {
				try {
					entry.apply(conn);
				} catch (SQLException e) {
					RMLog.log.warning(this, "create", entry + ": " + e.getMessage());
				}
			}
			conn.commit();
			RMLog.log.info(this, "create", "Created the database schema " + getSchemaName());
		} catch (SQLException e) {
			// Reached only when commit or the setup around the entries fails, since each entry's
			// own failure is caught above; the rollback undoes the uncommitted entries and the
			// error goes on to the caller.
			conn.rollback();
			throw e;
		} finally {
			conn.setAutoCommit(autoCommit);
		}
	}

	private boolean exists(Connection conn) throws SQLException {
		ResultSet rs = conn.getMetaData().getSchemas();
		try {
			while (rs.next()) {
				// The name is compared ignoring case, so a schema stored under an upper-case name
				// still matches.
				if (getSchemaName().equalsIgnoreCase(rs.getString("TABLE_SCHEM"))) {
					return true;
				}
			}
			return false;
		} finally {
			rs.close();
		}
	}
}
