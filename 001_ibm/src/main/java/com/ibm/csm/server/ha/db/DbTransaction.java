package com.ibm.csm.server.ha.db;

import java.util.ArrayList;
import java.util.Arrays;

/** 
 * The DbTransaction is used to send multiple DbMessage
 * instances to the Standby Primary as one Object that act as a DbMessage.<br/>
 *
 */
public final class DbTransaction implements HaDb {

	/** 1907283524874350001L */
	private static final long serialVersionUID = 1907283524874350001L;
	
	/** Array of DbMessage objects */
	private final DbMessage[] dbMsg;
	
	/** Array of SqlStatement objects built from several DbMessage objects */
	private SqlStatement[] sqlStatements = null;
	
	/**
	 * Constructor for a DbTransaction object
	 * 
	 * @param dbMsg DbMessages objects for the transaction
	 */
	public DbTransaction(DbMessage[] dbMsg) {
		// Rejected here because getSqlMsg and hashCode use the array directly. A null element
		// still fails later, in getSqlMsg.
		if(dbMsg == null)
			throw new NullPointerException("NULL DbMessage parameter");
		// Not copied. The flattened statements are cached on first use, so later changes to these
		// messages are not seen there.
		this.dbMsg = dbMsg;
	}

	@Override
	public final boolean isTransaction() {
		return true;
	}

	@Override
	public final synchronized SqlStatement[] getSqlMsg() {
		// Built once and cached. Because the method is synchronized, concurrent callers build it
		// once and all get the same array.
		if(sqlStatements != null) // If done calculating SQL Statements then return them
			return sqlStatements;

		// The ultmate goal is to return the array of SqlStatement
		// so lets create an ArrayList and then convert it to an array of SqlStatement
		int arrLen = dbMsg.length;
		ArrayList sqlList = new ArrayList(arrLen);
		// Keeps message order, then statement order within each message. Messages of 2 and 3
		// statements give 5. A message whose array is null makes Arrays.asList throw.
		for(int i=0; i < arrLen; i++) {
			// DbMessages have the Array of SqlStatement that we want
			// so build the ArrayList of SqlStatement by getting the Arrays
			// from the DbMessages that combine them.
			sqlList.addAll( Arrays.asList(dbMsg[i].getSqlMsg()) );
		}
		
		// Convert the ArrayList to an array of SqlStatements
		sqlStatements = (SqlStatement[]) sqlList.toArray( new SqlStatement[sqlList.size()] );
		
		// Return the SqlStatement[] that will be used by the Standby Primary
		return sqlStatements;
	}
	
	public final String toString() {
		return toString(false);
	}
	
	public final String toString(boolean printSqlStatements) {
		// Must have atleast one DbMessage of the Transaction
		if( (dbMsg == null) || (dbMsg.length == 0) )
			return new StringBuffer("NO SQL STATEMENTS").toString();
		
		StringBuffer text = new StringBuffer("SQL Statements: ");
		// If we just write out the number of SQL Statements then do so, and we are done
		if( !printSqlStatements) {
			// Counts flattened statements, not messages, and fills the cache as a side effect.
			text.append( getSqlMsg().length ).append(" SQL statements");
		}
		else { // else we print out the SQL statements
			// Lets get the system dependant line separator
			String lineSeparator = System.getProperty("line.separator");
			SqlStatement[] sql = getSqlMsg();
			int arrLen = sql.length;
			for(int i=0; i < arrLen; i++) {
				text.append(lineSeparator).append("  [").append(i).append("]-").append( sql[i].toString() );
			}			
		}
		return text.toString();
	}

	public final boolean equals(Object o) {
		if( !(o instanceof DbTransaction) )
			return false;
		
		DbTransaction obj = (DbTransaction) o;
		
		// Compares message by message with DbMessage.equals. The cached statements play no part.
		return Arrays.equals(dbMsg, obj.dbMsg);
	}

	public final int hashCode() {
		// Gives the same value as Arrays.hashCode(dbMsg), so it stays consistent with equals.
		return Arrays.asList(dbMsg).hashCode();
	}

}
