package com.ibm.csm.server.ha.db;

/** 
 * The DbUpdateMsg class carries SQL statements that update
 * the database.<br/>
 *
 */
public final class DbUpdateMsg extends DbMessage {
	/** 1908873453454320001L */
	private static final long serialVersionUID = 1908873453454320001L;
	
	/**
	 * Constructor for the DbUpdateMsg object
	 * 
	 * @param sqlMsg An Array of SqlStatements
	 */
	public DbUpdateMsg(SqlStatement[] sqlMsg) {
		// Adds no state. Equality and text come from the statements held in DbMessage.
		super(sqlMsg);
	}
}
