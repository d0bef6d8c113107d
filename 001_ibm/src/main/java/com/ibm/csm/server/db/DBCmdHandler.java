/*
 * Hands out one JDBC connection per handler for running updates, single statements and queries,
 * and turns every SQLException into a CSMDBException subtype. The constructor registers a phantom
 * reference with the shared cleanup thread and stores the connection, thread name, id and start
 * time on it. Every later call reads the connection through that reference and throws
 * NoDBConnectionException when it is null. With auto-commit on, each update is sent to the HA
 * manager as it runs; otherwise updates are buffered on the reference until commit sends them as
 * one transaction or rollback drops them.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.exception.DeadlockException;
import com.ibm.csm.server.db.exception.DuplicateKeyException;
import com.ibm.csm.server.db.exception.DuplicateObjectException;
import com.ibm.csm.server.db.exception.NoDBConnectionException;
import com.ibm.csm.server.db.exception.UndefinedObjectException;
import com.ibm.csm.server.db.exception.UnsupportedDatabaseException;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.ha.db.DbTransaction;
import com.ibm.csm.server.ha.db.DbUpdateMsg;
import com.ibm.csm.server.ha.db.SqlStatement;
import com.ibm.csm.server.log.RMLog;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

public class DBCmdHandler {

	/**
	 * Window size for massiveQuery on DB2: each round trip asks for rows whose rn lies in a window
	 * that starts this wide.
	 */
	public static final int MAX_MASSIVE_QUERY_ROWS = 512;
	/**
	 * Only setAutoCommit changes this, after the connection itself has accepted the change; update
	 * and commit read it to choose between sending HA statements at once and buffering them.
	 */
	private boolean autoCommit = true;
	/**
	 * Static, so ids are shared by all handlers: incrementAndGet makes the first id 1 and each
	 * later one unique within the process.
	 */
	private static AtomicLong DB_CMD_COUNTER = new AtomicLong(0); 
	
    /**
     * Holds the connection, identity data, last SQL text and buffered HA statements; every method
     * reaches the connection only through this object.
     */
    private final DBCmdHandlerPhantomReference reference;
	
	/**
	 * Each step has its own try block so that one failure does not skip the others. If
	 * getConnection fails, the handler is still built and methods that find no connection throw
	 * NoDBConnectionException.
	 */
	public DBCmdHandler() {
		this.reference = new DBCmdHandlerPhantomReference(this, DBCmdHandlerCleanupThread.getCleanupThread());
		try {
		    this.reference.setThreadID(Thread.currentThread().getName());
            this.reference.setDbCmdID(DB_CMD_COUNTER.incrementAndGet());
            this.reference.setStartTime(System.currentTimeMillis());
        } catch (Throwable t) {
            RMLog.log.exception(this, "DBCmdHandler", t);
        }
		try {
            reference.setConnection(getConnection());
        } catch (SQLException e) {
            RMLog.log.exception(this, "DBCmdHandler", e);
        }
		
		try {
            this.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        } catch (Throwable ex) {
            RMLog.log.exception(this, "DBCmdHandler():setTransactionIsolation", ex);
        }
    }

    /**
     * The constructor calls this, so an override runs before any subclass field initialisers have
     * run.
     */
    protected Connection getConnection() throws SQLException {
        return DBService.getConnection();
    }

    public String getOriginalThreadID() {
        return reference.getThreadID();
    }

    public long getDBCmdID() {
        return reference.getDbCmdID();
    }

    public final void setTransactionIsolation(int level) throws CSMDBException {
	    if (this.reference.getConnection() == null) {
	        throw new NoDBConnectionException("There is no connection with the db");
	    }
	
	    try {
	        reference.getConnection().setTransactionIsolation(level);
	    } catch (SQLException sqle) {
	        throw handleSQLException(sqle);
	    }
	}
	
	/**
	 * The connection is changed first, so if it throws, the cached flag keeps its old value.
	 */
	public synchronized void setAutoCommit(boolean value) throws CSMDBException {
		this.setConnectionsAutoCommit(value);
		this.autoCommit = value;
	}

	public final synchronized boolean isAutoCommit() {
		return this.autoCommit;
	}

	public void commit() throws CSMDBException {
		this.commitConnections();
	}

	public void rollback() throws CSMDBException {
		this.rollbackConnections();
	}

	/**
	 * Each public update overload passes haUpdate as true, so these statements are subject to the
	 * HA checks and replication.
	 */
	public final int update(String sql) throws CSMDBException {
		return update(sql, null, true);
	}
	
	public final int update(String sql, Object[] obj) throws CSMDBException {
		return update(sql, obj, true);
	}

	/**
	 * sensitiveInserts holds 0-based indexes into obj that are masked in the debug trace only; the
	 * real values are still bound and replicated.
	 */
	public final int update(String sql, Object[] obj, int[] sensitiveInserts) throws CSMDBException {
		return update(sql, obj, true, null, sensitiveInserts);
	}

	public final int update(String sql, Object[] obj, String threadName) throws CSMDBException {
		return update(sql, obj, true, threadName, null);
	}

	protected final int update(String sql, Object[] obj, boolean haUpdate)
	throws CSMDBException {
	    return update(sql, obj, haUpdate, null, null);
	}
	   
	/**
	 * Returns the executeUpdate count, or 0 without touching the database when HA has disabled
	 * local updates.
	 */
	protected final int update(String sql, Object[] obj, boolean haUpdate, String threadName, int[] sensitiveInserts)
			throws CSMDBException {
		if (this.reference.getConnection() == null) {
			throw new NoDBConnectionException("There is no connection with the db");
		}
		this.reference.setSqlString(sql);

		HaManager ha = null;
		// The HA manager is fetched only when haUpdate is true, so ha stays null for non-HA calls
		// and the replication step below is skipped too.
		if (haUpdate && ((ha = CSM.getHaManager()) != null)) {
			if (!ha.canLocalProcessUpdates()) {
				RMLog.log.warning(this, "update()", 
					    "Unable to run SQL update since updates are disabled due to HA: " +
					    sql);
				return 0;
			}
			// The prefix test is case-sensitive, so only statements that start with lowercase
			// insert or delete wait for an HA sync to finish.
			if ((sql.trim().startsWith("insert") || sql.trim().startsWith("delete")) &&
			     ha.isSyncing()) {
                RMLog.log.info(this, "update():wait",
                    "Waiting for HA sync to complete: " + sql);
                ha.waitForSyncComplete();
                RMLog.log.info(this, "update():done",
                    "HA sync is now complete; process updates: " + sql);
			}
		}

		int numUpdated = -1;
		PreparedStatement ps = null;
		try {
			ps = this.reference.getConnection().prepareStatement(sql);
			setupPreparedStatementInserts(ps, obj);
			
			// The trace string is built from the original values after binding; masking works on a
			// copy, so what is bound is unaffected.
			String valueString = buildTraceValues(obj, sensitiveInserts);

			 StringBuilder debugText = new StringBuilder("Issuing SQL statement"); 
			 if (threadName != null) { 
			     debugText.append(" on behalf of '").append(threadName).append("'"); 
			 } 
			 debugText.append(": ").append(sql).append(" ").append(valueString); 
			 RMLog.log.debug(this, "update()", debugText.toString()); 
			numUpdated = ps.executeUpdate();
		} catch (SQLException sqle) {
			RMLog.log.debug(this, "update()", "SQL exception with SQL statement: " + sql);
			throw handleSQLException(sqle);
		} catch (RuntimeException e) {
		    RMLog.log.debug(this, "update()", "Exception: " + e.getMessage() + " on SQL statement " + sql);
		    throw e;
		} finally {
			// Errors from close are swallowed so they neither hide the update count nor replace an
			// exception already in flight.
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
		}

		// Reached only after a successful execute. In manual-commit mode the statement waits on
		// the reference for commitConnections.
		if (haUpdate && (ha != null) && ha.isActive()) {
			// The replicated statement carries the unmasked values from obj.
			SqlStatement sqlStmnt = new SqlStatement(sql, obj);
			if (isAutoCommit()) {
				ha.sendUpdateDbCmd(new DbUpdateMsg(
						new SqlStatement[] { sqlStmnt }));
			} else {
				this.reference.addSql(sqlStmnt);
			}
		}

		return numUpdated;
	}

	/**
	 * Example: obj {"a","b",5} with sensitiveInserts {1} gives "[a, xxxx, 5]"; a null obj gives
	 * "null".
	 */
	private String buildTraceValues(Object[] obj, int[] sensitiveInserts) {
		if (null != obj) { 
		    // Shallow copy, so the caller's array, which update also hands to SqlStatement, keeps
		    // its real values.
		    Object[] traceObjs = obj.clone();
		    if (sensitiveInserts != null)
		    {
		        for(int index : sensitiveInserts)
		        {
		           traceObjs[index] = "xxxx";
		        }
		    }
		    return Arrays.deepToString(traceObjs);
		} else {
		    return "null";
		}
	}

	/**
	 * Unlike update, this neither records the SQL text on the reference nor applies any HA check
	 * or replication.
	 */
	protected final boolean execute(String sql, Object[] obj) throws CSMDBException {
		if (this.reference.getConnection() == null) {
			throw new NoDBConnectionException("There is no connection with the db");
		}

		PreparedStatement ps = null;
		try {
			ps = this.reference.getConnection().prepareStatement(sql);
			setupPreparedStatementInserts(ps, obj);

			return ps.execute();
		} catch (SQLException sqle) {
			RMLog.log.debug(this, "execute()", "SQL exception with SQL statement: " + sql);
			throw handleSQLException(sqle);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
		}
	}

	public final ResultSet query(String sqlQuery) throws CSMDBException {
		return query(sqlQuery, null);
	}

    /**
     * The statement behind the most recent query result; it is kept open so the caller can still
     * read that ResultSet.
     */
    private Statement statement = null;
	
	/**
	 * Only one query statement stays open per handler, so a ResultSet from an earlier query
	 * becomes unusable once the next query succeeds.
	 */
	public final ResultSet query(String sqlQuery, Object[] obj) throws CSMDBException {
		if (this.reference.getConnection() == null) {
			throw new NoDBConnectionException("There is no connection with the db");
		}
		
		this.reference.setSqlString(sqlQuery);
		ResultSet rs = null;
		try {
			PreparedStatement ps = this.reference.getConnection().prepareStatement(
					sqlQuery);
			setupPreparedStatementInserts(ps, obj);

			rs = ps.executeQuery();
			
			// Close the statement of the previous query before keeping this one
			if (this.statement != null) {
				try {
					this.statement.close();
				} catch (Throwable e) {
				}
			}
			// Closing a JDBC Statement also closes its ResultSet, which is why the old statement
			// is closed only after the new query has run.
			this.statement = ps;
			
			return rs;
		} catch (SQLException sqle) {
		    // call debug first to minimize overhead of string concats, if no tracing is run
		    if (RMLog.log.isDebug()) {
     			RMLog.log.debug(this, "query(String,Object[])", 
    				    "SQL Query: " + sqlQuery + ", " +
    				    "obj.length=" + 
    				    (obj != null ? Integer.toString(obj.length) : "null"));
		    }
			throw handleSQLException(sqle);
		} 
	}
	
	public final <T> List<T> massiveQuery(String sqlQuery, IMassiveQueryHelper<T> queryHelper)
		throws CSMDBException {
		return massiveQuery(sqlQuery, queryHelper, null, true);
	}
	
    // Strips the ", row_number() ... rn" column from a select list
    public static String removeRowNumberFromSQL (String sql) {
      // The pattern is greedy, so it removes everything from the comma up to the last whitespace
      // followed by rn. Example: "select a, row_number() over (order by a) rn from t" becomes
      // "select a from t".
      String newSQL = sql.replaceFirst(",\\s*row_number().*\\s+rn", "");
      return newSQL;
  }	

	public final <T> List<T> massiveQuery(String sqlQuery, IMassiveQueryHelper<T> queryHelper, Object[] inserts)
	    throws CSMDBException {
	    return massiveQuery(sqlQuery, queryHelper, inserts, true);
	}
	
    /**
     * On the paging path the caller's query must select an rn column numbered from 1, since the
     * wrapper filters and sorts on it.
     */
    public final <T> List<T> massiveQuery(String sqlQuery, IMassiveQueryHelper<T> queryHelper, Object[] inserts, boolean trace)
        throws CSMDBException {
        
        if (RMLog.log.isDebug() && trace) {
            RMLog.log.entry(this, "massiveQuery()", 
                "Entering with sqlQuery: " + sqlQuery);
        }
        
        List<T> objectList = new ArrayList<T>();
    
    	int count = 0;
    	int startRow = 1;
    	int endRow = MAX_MASSIVE_QUERY_ROWS;
    	boolean invokeQuery = true;
    	ResultSet rs = null;
    	
    	try {
        // Page through the results by the "rn" column on DB2 (not z/OS); query everything at once otherwise
        if (DBService.isDB2() && !DBService.isZOS()) {
            while (invokeQuery) {
        		String query = new StringBuffer()
        				.append("with objs as (")
        				.append(sqlQuery)
        				.append(") ")
        				.append("select * from objs where rn between ")
        				.append(startRow)
        				.append(" and ")
        				.append(endRow)
        				.append(" order by rn")
        				.toString();
    
                // Each round goes through query, which closes the previous round's statement.
                rs = query(query, inserts);
    
    			// The loop continues only if this window returned at least one row, so the first
    			// empty window ends paging.
    			invokeQuery = false;
    			if (rs == null) {
    				return objectList;
    			}
    
    			while (rs.next()) {
    				invokeQuery = true;
    
                    // Rows for which the helper returns null are left out of the list but still
                    // counted.
                    T obj = queryHelper.buildObject(rs);
                    if (obj != null)
                    {
                        objectList.add(obj);
                    }
                    
    				count++;
    			}

    			// Trace: windows run 1 to 512, then 513 to 1025, then 1026 to 1538, since each new
    			// end adds the page size plus one.
    			startRow = endRow + 1;
    			endRow = endRow + MAX_MASSIVE_QUERY_ROWS + 1;
    			
    			if (rs != null) {
    				try {
    					rs.close();
    				} catch (SQLException sqle) {
    				    RMLog.log.exception(this, "massiveQuery() - ResultSet.close()", sqle);
    				}
    			}
    		}
        } else {
          // Other databases get the caller's SQL unchanged and read every row from one result set.
          rs = query(sqlQuery, inserts);

          while (rs.next()) {
              T obj = queryHelper.buildObject(rs);
              if (obj != null)
              {
                  objectList.add(obj);
              }
              
              count++;
          }

      if (rs != null) {
          try {
              rs.close();
          } catch (SQLException sqle) {
              RMLog.log.exception(this, "massiveQuery() - ResultSet.close()", sqle);
          }
      }
        }
        } catch (SQLException sqle) {
            RMLog.log.debug(this, "massiveQuery()", "SQL exception with SQL statement: " + sqlQuery);
            RMLog.log.exception(this, "massiveQuery() - SQLException", sqle);
    
            // The exception is logged here as well as mapped, so one failure may appear twice in
            // the log.
            throw handleSQLException(sqle);
        } finally {
            // Runs on every exit, including the early return and exceptions thrown by the helper,
            // so the last result set is closed even if it was already closed above.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqle) {
                    RMLog.log.exception(this, "massiveQuery() - finally - ResultSet.close()", sqle);
                }
            }
        }
		
    	// count is the number of rows read, which can exceed the list size when the helper
    	// returned nulls.
    	if (RMLog.log.isDebug() && trace) {
    		RMLog.log.exit(this, "massiveQuery()", 
    			"Exiting with " + count + " objects");
    	}
	
		return objectList;
	}

    /**
     * JDBC parameters are 1-based, so obj[i] binds to placeholder i + 1. A null obj binds nothing.
     */
    public static final void setupPreparedStatementInserts(PreparedStatement ps, Object[] obj) throws SQLException {
        if (obj != null) {
            for (int i = 0; i < obj.length; i++) {
                if (obj[i] instanceof Integer) {
                    ps.setInt(i + 1, ((Integer) obj[i]).intValue());
                } else if (obj[i] instanceof String) {
                    ps.setString(i + 1, (String) obj[i]);
                } else if (obj[i] instanceof Timestamp) {
                    ps.setTimestamp(i + 1, (Timestamp) obj[i]);
                } else if (obj[i] instanceof Date) {
                    ps.setDate(i + 1, (Date) obj[i]);
                } else if (obj[i] instanceof Long) {
                    ps.setLong(i + 1, ((Long) obj[i]).longValue());
                } else if (obj[i] instanceof Boolean) {
                    ps.setBoolean(i + 1, ((Boolean) obj[i]).booleanValue());
                } 
                else if (obj[i] instanceof Serializable) {
                    ps.setBytes(i + 1, DBUtility.objectToByteArray(obj[i]));
                } else if (obj[i] == null) {
                    throw new NullPointerException("obj["+i+"] is null");
                } else {
                    throw new UnsupportedOperationException("obj["+i+"] is an invalid class type of " +  obj[i].getClass().getName());
                }
            }
        }
    }

    public void close() throws CSMDBException {
        reference.close();
    }

	private final void setConnectionsAutoCommit(boolean value) throws CSMDBException {
		if (this.reference.getConnection() == null) {
			throw new NoDBConnectionException("There is no connection with the db");
		}

		try {
			reference.getConnection().setAutoCommit(value);
		} catch (SQLException sqle) {
			throw handleSQLException(sqle);
		}
	}

	/**
	 * The database commit comes first; if it fails, the exception leaves the buffered HA
	 * statements in place.
	 */
	private final void commitConnections() throws CSMDBException {
		if (this.reference.getConnection() == null) {
			throw new NoDBConnectionException("There is no connection with the db");
		}

		try {
			reference.getConnection().commit();
		} catch (SQLException sqle) {
			throw handleSQLException(sqle);
		}

		// Send the transaction's statements to the HA manager.
		if (!this.isAutoCommit()) {
			SqlStatement[] sqlStmts;
			Vector<SqlStatement> tranSqlStatementList = this.reference.getTranSqlStatementList();
			// The copy and clear happen under the list's own lock, so a statement added
			// concurrently goes either into this batch or into the next one.
			synchronized (tranSqlStatementList) {
				int arrLen = tranSqlStatementList.size();
				if (arrLen == 0) {
					return;
				}
				sqlStmts = tranSqlStatementList
						.toArray(new SqlStatement[arrLen]);
				tranSqlStatementList.clear();
			}
			// With no HA manager the drained statements are dropped, since the buffer was already
			// cleared.
			HaManager ha = CSM.getHaManager();
			if (ha != null) {
				ha.sendUpdateDbCmd(new DbTransaction(
					new DbUpdateMsg[] { new DbUpdateMsg(sqlStmts) }));
			}
		}
	}

	private final void rollbackConnections() throws CSMDBException {
		if (this.reference.getConnection() == null) {
			throw new NoDBConnectionException("There is no connection with the db");
		}

		try {
			reference.getConnection().rollback();
		} catch (SQLException sqle) {
			throw handleSQLException(sqle);
		}

		// Buffered HA statements are dropped only in manual-commit mode, after a successful
		// database rollback.
		if (!this.isAutoCommit()) {
			this.reference.getTranSqlStatementList().clear();
		}
	}

	/**
	 * Maps an exception thrown by a JDBC method to a CSMDBException. Known SQL
	 * states (duplicate key, duplicate object, undefined object, deadlock)
	 * get a specific exception; otherwise an UnsupportedDatabaseException is
	 * returned.
	 */
	protected final static CSMDBException handleSQLException(SQLException sqle) {
		// Returns rather than throws, so callers write throw handleSQLException(e). Duplicate key
		// and duplicate object are logged only at debug level, while every other case logs the
		// full exception. A null SQLState skips all mapping.
		String method="handleSQLException";
		String className="DBCmdHandler";
		if (sqle == null) {
			return new UnsupportedDatabaseException("The SQLException was null");
		}
		
		if (sqle.getSQLState() != null) {
			RMLog.log.debug(className, method, "SQLState = " + sqle.getSQLState());
			
			if (sqle.getSQLState().equalsIgnoreCase("23505")) {
				return new DuplicateKeyException(sqle.getMessage(), sqle);
			} else if (sqle.getSQLState().equalsIgnoreCase("42710")) {
				return new DuplicateObjectException(sqle.getMessage(), sqle);
			} else if (sqle.getSQLState().equalsIgnoreCase("42704") || 
					   sqle.getSQLState().equalsIgnoreCase("42S02")) {
				RMLog.log.exception(className, method, sqle);
				return new UndefinedObjectException(sqle.getMessage(), sqle);
			} else if (sqle.getSQLState().equalsIgnoreCase("40001")) {
				RMLog.log.exception(className, method, sqle);
				return new DeadlockException(sqle.getMessage(), sqle);
			} else if (sqle.getSQLState().equalsIgnoreCase("57033")) {
				RMLog.log.exception(className, method, sqle);
				return new DeadlockException(sqle.getMessage(), sqle);
			} else if (sqle.getSQLState().equalsIgnoreCase("40XL1")) {
                RMLog.log.exception(className, method, sqle);
                return new DeadlockException(sqle.getMessage(), sqle);
			} else if(sqle.getSQLState().startsWith("XSLA")){
			    
			    RMLog.log.exception(className, method, sqle);
			    Throwable t = sqle.getCause();
			    if(t instanceof SQLException){
			        SQLException cause = (SQLException)t;
			        if(cause.getSQLState()!=null&&cause.getSQLState().equalsIgnoreCase("XSLA4")){
			            RMLog.log.message(className, method, "IWNR1908E");
			        }else{
			            RMLog.log.message(className, method, "IWNR1909E",new String[]{cause.getSQLState()});
			        }
			    }
			    else{
			        RMLog.log.message(className, method, "IWNR1909E",new String[]{sqle.getSQLState()});
			    }
			    return new UnsupportedDatabaseException(sqle);
			}
			else {
				RMLog.log.debug(className, method, "Unsupported SQL State: " + sqle.getSQLState());
			}
		}
		
		RMLog.log.exception(className, method, sqle);
		
		return new UnsupportedDatabaseException(sqle);
	}
}
