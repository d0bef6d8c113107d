package com.ibm.csm.server.ha.db;

import java.util.Arrays;

/** 
 * The DbMessage class serves as the base class for all
 * messages used in a High Availability Configuration for 
 * transmitting SQL statements to the Standby Primary.<br/>
 *
 */
public abstract class DbMessage implements HaDb {

	/** 196267832598250001L */
	private static final long serialVersionUID = 196267832598250001L;
	
	/** Array of SQL objects */
	private final SqlStatement[] sqlMsg;
	
	/**
	 * Constructor for the DbMessage Object
	 * 
	 * @param sqlMsg An Array of SqlStatements
	 */
	public DbMessage(SqlStatement[] sqlMsg) {
		// The array is kept as passed, not copied. It may be null or empty, and toString then
		// reports no statements.
		this.sqlMsg = sqlMsg;
	}

	@Override
	public boolean isTransaction() {
		// Plain messages report false. DbTransaction is the HaDb that reports true.
		return false;
	}

	@Override
	public final SqlStatement[] getSqlMsg() {
		// Returns the stored array itself, so a caller's changes to it show up in this message.
		return sqlMsg;
	}
	
	public final String toString() {
		return toString(false);
	}
	
	public final String toString(boolean printSqlStatements) {
		// Must have valid SQL Statements
		if( (sqlMsg == null) || (sqlMsg.length == 0) )
			return new StringBuffer("NO SQL STATEMENTS").toString();
		
		StringBuffer text = new StringBuffer("SQL Statements: ");
		// If we just write out the number of SQL Statements then do so, and we are done
		if( !printSqlStatements) {
			// With exactly one statement its SQL text is appended too, giving "SQL Statements: 1
			// SQL statements: SQLInfo=<sql>".
			text.append(sqlMsg.length).append(" SQL statements");
			// If there was only one SQL statement in the Message then write it out for debug purposes
			if(sqlMsg.length == 1)
				text.append(": SQLInfo=").append(sqlMsg[0].getSqlString());
		}
		else { // else we print out the SQL statements
			// Lets get the system dependant line separator
			String lineSeparator = System.getProperty("line.separator");
			int arrLen = sqlMsg.length;
			for(int i=0; i < arrLen; i++) {
				// Each entry goes on its own line, indexed from 0. SqlStatement.toString also
				// lists the parameters.
				text.append(lineSeparator).append("  [").append(i).append("]-").append(sqlMsg[i].toString());
			}			
		}
		return text.toString();
	}

	public final boolean equals(Object o) {
		if( !(o instanceof DbMessage) )
			return false;
		
		DbMessage obj = (DbMessage) o;
		
		// The class is not checked, so any two DbMessage subclasses with equal arrays are equal.
		// hashCode uses Arrays.hashCode to match.
		return Arrays.equals(sqlMsg, obj.sqlMsg);
	}

	public final int hashCode() {
		return Arrays.hashCode(sqlMsg);
	}
}
