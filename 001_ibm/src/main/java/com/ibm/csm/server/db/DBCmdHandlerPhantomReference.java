/*
 * Keeps the JDBC statement, connection and request details of a DBCmdHandler in a phantom
 * reference, so they can still be released after the handler has been garbage collected. The
 * constructor registers the reference with the cleanup thread's queue and its list. The owner
 * calls close when it is done. closeAsLeak covers a handler that was dropped while its connection
 * may still be open. Both paths first remove the entry from the cleanup thread's list.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.ha.db.SqlStatement;
import com.ibm.csm.server.log.Log;

import java.lang.ref.PhantomReference;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * A phantom reference's get always returns null, so the handler cannot be reached from here; the
 * fields below hold their own references to the resources.
 */
public class DBCmdHandlerPhantomReference extends PhantomReference<DBCmdHandler> {
	private final DBCmdHandlerCleanupThread cleanupThread;
    private Statement statement = null;
    private Connection conn = null;
    private String threadID = "";
    private long dbCmdID = 0;
    private long startTime = 0;
    /**
     * Filled by addSql and returned live by getTranSqlStatementList; both close paths clear it
     * without closing anything in it.
     */
    private final Vector<SqlStatement> tranSqlStatementList = new Vector<SqlStatement>();
    /**
     * Stays "none" in the leak warning when no SQL was recorded.
     */
    private String sqlString = "none";
    
    /**
     * Creates new PhantomReference
     */
    public DBCmdHandlerPhantomReference(DBCmdHandler reference, DBCmdHandlerCleanupThread cleanupThread) {
        // Passing the queue makes the JVM enqueue this reference once the handler becomes phantom
        // reachable.
        super(reference, cleanupThread.getReferenceQueue());
        this.cleanupThread = cleanupThread;
        cleanupThread.add(this);
    }
    
    private boolean commonCleanup() {
    	// closeAsLeak acts only when this reports true; close ignores the result.
    	return cleanupThread.remove(this);
    }
    
    public void closeAsLeak() {
		if (commonCleanup()) {
			if (statement != null) {
				try {
					statement.close();
				} catch(SQLException sqle1) {
				}
			}
			
			try {
				if (conn != null) {
					// Only a connection still open counts as a leak; it is logged with thread,
					// command id, start time and SQL, then counted, before it is closed.
					if (conn.isClosed() == false) {
						String timestamp = RMUtil.getFormattedDate(new Date(startTime));
						Log.warning(this, "closeAsLeak", "Connection was not closed. Original thread " + threadID + " DBCmdId = " + dbCmdID + " " + timestamp + " sqlString: " + sqlString);
						cleanupThread.recordLeak();
					}
					conn.close();
				}
			} catch (Throwable th) {
			}
	          
					
			if (tranSqlStatementList.isEmpty() == false) {
	        	tranSqlStatementList.clear();
	        }
		}
    }
    
    public void close() throws CSMDBException {
    	// Unlike closeAsLeak, resources are released whether or not the entry was still listed,
    	// and no leak is reported.
    	commonCleanup();
    	
        if (statement != null) {
            try {
    			statement.close();
    		} catch (SQLException sqle1) {}
        }
        
        if (conn != null) {
        	try {
				conn.close();
			} catch (SQLException sqle2) {
				// A failed connection close is the only error that reaches the caller, and the
				// throw skips clearing the transaction list.
				throw DBCmdHandler.handleSQLException(sqle2);
			}
        }
        
        if (tranSqlStatementList.isEmpty() == false) {
        	tranSqlStatementList.clear();
        }
    }
    
    /**
     * @param statement The statement to set.
     */
    public void setStatement(Statement statement) {
        this.statement = statement;
    }
    
    /**
     * @return Returns the statement.
     */
    public Statement getStatement() {
        return statement;
    }
    
    /**
     * @param connection The connection to set.
     */
    public void setConnection(Connection connection) {
        this.conn = connection;
    }
    
    /**
     * @return Returns the connection.
     */
    public Connection getConnection() {
        return conn;
    }
    
    /**
	 * @return Returns the threadID.
	 */
	public String getThreadID() {
		return threadID;
	}

	/**
	 * @param threadID The threadID to set.
	 */
	public void setThreadID(String threadID) {
		this.threadID = threadID;
	}

	/**
	 * @return Returns the dbCmdID.
	 */
	public long getDbCmdID() {
		return dbCmdID;
	}

	/**
	 * @param dbCmdID The dbCmdID to set.
	 */
	public void setDbCmdID(long dbCmdID) {
		this.dbCmdID = dbCmdID;
	}

	/**
	 * @return Returns the startTime.
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * @param startTime The startTime to set.
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * @return Returns the sqlString.
	 */
	public String getSqlString() {
		return sqlString;
	}

	/**
	 * @param sqlString The sqlString to set.
	 */
	public void setSqlString(String sqlString) {
		this.sqlString = sqlString;
	}

	/**
	 * @return tranSqlStatementList a list of statements in the transaction
	 */
	public Vector<SqlStatement> getTranSqlStatementList() {
		return tranSqlStatementList;
	}
	
	public void addSql(SqlStatement sqlStmnt) {
		tranSqlStatementList.add(sqlStmnt);
	}
}
