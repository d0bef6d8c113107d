package com.ibm.csm.server.ha.db;

/** 
 * The DbSyncMsg class is used to move data from the Primary to a newly
 * attached Standby Primary, so we can have the Standby Primary in Sync
 * with us.<br/>
 *
 */
public final class DbSyncMsg extends DbMessage {
	
	/** 190478328435340001L */
	private static final long serialVersionUID = 190478328435340001L;
	
	/** Name of the table to have its data synced */
	private final String tableName;
	
	/**
	 * Constructor for a DbSyncMsg object
	 * 
	 * @param tableName The name of the table to sync
	 * @param sqlMsg Array of SqlStatements to execute to accomplish the sync request
	 */
	public DbSyncMsg(String tableName, SqlStatement[] sqlMsg) {
		// tableName is not null-checked. equals and hashCode are final in DbMessage and compare
		// the statements, not the table name.
		super(sqlMsg);
		this.tableName = tableName;
	}

	/**
	 * Gets the name of the table to be synced
	 * 
	 * @return Name of the table
	 */
	public final String getTableName() {
		return tableName;
	}

}
