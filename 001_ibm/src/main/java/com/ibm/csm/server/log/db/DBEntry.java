/*
 * Subclasses do their work on the connection that DBSchema.create passes, inside its transaction.
 */
package com.ibm.csm.server.log.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * One step of a DBSchema, applied in order when the schema is created.
 */
public abstract class DBEntry {

	public abstract void apply(Connection conn) throws SQLException;
}
