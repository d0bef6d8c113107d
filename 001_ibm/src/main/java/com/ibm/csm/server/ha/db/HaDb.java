/*
 * The standby runs getSqlMsg in array order and commits it as one unit, rolled back on failure,
 * only when isTransaction is true.
 */
package com.ibm.csm.server.ha.db;

import com.ibm.csm.server.ha.HaObject;

/**
 * Database statements that the active server replicates to the standby server.
 */
public interface HaDb extends HaObject {

	/**
	 * @return true if the statements must be committed together on the standby
	 */
	public boolean isTransaction();

	public SqlStatement[] getSqlMsg();

	public String toString(boolean printSqlStatements);
}
