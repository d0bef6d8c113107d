/*
 * Runs its SQL through a plain Statement that is always closed; toString returns the SQL, so
 * schema warnings show the failing statement.
 */
package com.ibm.csm.server.log.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A schema step that runs one SQL statement.
 */
public class DBSQLEntry extends DBEntry {

	private final String sql;

	public DBSQLEntry(String sql) {
		this.sql = sql;
	}

	@Override
	public void apply(Connection conn) throws SQLException {
		Statement stmt = conn.createStatement();
		try {
			stmt.execute(sql);
		} finally {
			stmt.close();
		}
	}

	@Override
	public String toString() {
		return sql;
	}
}
