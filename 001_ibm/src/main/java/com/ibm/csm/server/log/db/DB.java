/*
 * Holds one EmbeddedDataSource for the whole server, built once by the synchronized getDB; the
 * constructor opens one connection, lets each DBSchema create itself, and closes the connection
 * again.
 */
package com.ibm.csm.server.log.db;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.RMLog;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.derby.jdbc.EmbeddedDataSource;

/**
 * The embedded database of the message log and the reporting data. It is created on first use
 * under the "db.log.location" setting, with the log, reporting and SVC Global Mirror reporting
 * schemas.
 */
public final class DB {

	private static DB db = null;

	private final EmbeddedDataSource datasource;

	private DB() {
		datasource = new EmbeddedDataSource();
		datasource.setDatabaseName(CSMConfiguration.get("db.log.location", "database/csmlogdb"));
		// Derby's create attribute makes the database on the first connection when it does not
		// exist yet.
		datasource.setCreateDatabase("create");
		DBSchema[] schemas = { new LogSchema(), new ReportingSchema(), new SVCGMReportingSchema() };
		Connection conn = null;
		try {
			conn = datasource.getConnection();
			// A failure in one schema ends the loop, so the schemas after it are not created on
			// this start; the error is only logged, and the data source is still handed out.
			for (DBSchema schema : schemas) {
				schema.create(conn);
			}
		} catch (SQLException e) {
			RMLog.log.exception(this, "DB()", e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					RMLog.log.exception(this, "DB()", e);
				}
			}
		}
	}

	public static synchronized DB getDB() {
		if (db == null) {
			db = new DB();
		}
		return db;
	}

	public EmbeddedDataSource getDatasource() {
		return datasource;
	}
}
