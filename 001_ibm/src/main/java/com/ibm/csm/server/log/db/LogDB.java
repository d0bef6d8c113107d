package com.ibm.csm.server.log.db;

import com.ibm.csm.common.events.LogEvent;
import com.ibm.csm.common.events.LogEventBundle;
import com.ibm.csm.server.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.derby.jdbc.EmbeddedDataSource;

/**
 * This class interacts with the database to get log messages.
 * 
 * This class is a singleton
 */
public class LogDB {
  /**
   * Insert positions must stay in 0..MAX_INSERTS-1, because getLogEvent stores each insert row at
   * its position in an array of this size.
   */
  private static final int MAX_INSERTS = 20; // the maximum number of insert values we expect
  /**
   * Caps the child rows read for one parent. COUNT_OF_CHILD_MSGS still counts every child, so
   * numChildren can exceed the number of children actually attached.
   */
  private static final int MAX_CHILDREN = 1000; // the maximum number of child IDs fetched for one parent
  private static final String MISSING_INSERT = "?"; // If an insert goes missing, replace with this
  
  /*
   * Static Variables
   */
  private static LogDB db = null;

  /*
   * Instance Variables
   */
  protected EmbeddedDataSource datasource = null;

  /*
   * Locks
   */
  private static final Object INIT_LOCK = new Object();

  /** The SQL statements. **/
  private enum Stmt {
    /**
     * getLogEvent reads these columns by position, so the table order must stay ID, PARENTID,
     * MSGID, MSGTYPE, MSGTIME, USERNAME, SESSIONNAME as created in LogSchema.
     */
    MSG_BY_ID("SELECT * FROM TPCR.MSGS WHERE ID = ?"), 

    /**
     * getLogEvent reads column 2 as POSITION and column 3 as INSERTVAL.
     */
    INSERTS_BY_ID("SELECT * FROM TPCR.MSGINSERTS WHERE MSG_ID = ? ORDER BY ( POSITION )"), 

    CHILDREN_IDS("SELECT ID FROM TPCR.MSGS WHERE PARENTID = ? ORDER BY MSGTYPE DESC"), 

    /**
     * IDs are identity values that only grow, so descending ID gives the newest top-level messages
     * (PARENTID NULL) first.
     */
    RECIENT_IDS("SELECT ID FROM TPCR.MSGS WHERE PARENTID IS NULL ORDER BY ID DESC"), 

    COUNT_OF_CHILD_MSGS("SELECT COUNT(*) FROM TPCR.MSGS WHERE PARENTID = ?"),
    
    SESSION_EVENTS("SELECT ID FROM TPCR.MSGS WHERE SESSIONNAME = ? AND PARENTID IS NULL ORDER BY ID DESC"), 


    /**
     * The column order here must match the parameter indexes that insertMessage sets.
     */
    INSERT_MSG("INSERT INTO TPCR.MSGS ( PARENTID, MSGID, MSGTYPE, MSGTIME, USERNAME, SESSIONNAME ) "
            + "values( ?, ?, ?, ?, ?, ? )"), //  parentID, msgID, msgType, timestamp, user, session
            
    INSERT_INSERT("INSERT INTO TPCR.MSGINSERTS ( MSG_ID, POSITION, INSERTVAL ) "
                    + "values( ?, ?, ? )"); // msgIndex, position, insertValue

    private String sql = null;

    private Stmt(String sql) {
        this.sql = sql;
    }

    public String getSQL() {
        return sql;
    }
  };

  /**
   * Get/Create the Singelton
   */
  public static LogDB getLogDB(EmbeddedDataSource datasource) {
    // The first datasource passed creates the instance; later calls return that instance and
    // ignore their argument.
    synchronized (INIT_LOCK) {
        if (db == null) {
            db = new LogDB(datasource);
        }
    }
    
    return db;
  }

  /**
   * Constructor
   */
  private LogDB(EmbeddedDataSource datasource) {
    this.datasource = datasource;
  }
  
  /**
   * Insert a new message with the parentID into the Message DB
   * @param parentID the message's parent ID
   * @param msgID the message ID
   * @param msgType the message type 
   * @param inserts the message insert values
   * @param timestamp the timestamp the message occurred
   * @param user the user
   * @param session the session
   * @return the index of the newly added message
   */
  public long insertMessage(long parentID, String msgID, int msgType, String[] inserts, 
                                              Date timestamp, String user, String session) {
      final String METHOD = "insertMessage";
      long index = -1;
      Connection conn = null;
      PreparedStatement stmt = null;
      PreparedStatement stmtForInserts = null;

      try
      {
          // First, add our row for the msg
          conn = datasource.getConnection();
          // Make sure that we turn auto-commit off, so if anything goes wrong we can do a rollback
          conn.setAutoCommit(false);
          
          // Generated keys are requested so the identity ID of the new row can be read back and
          // used as MSG_ID for its inserts.
          stmt = conn.prepareStatement(Stmt.INSERT_MSG.getSQL(), 
                                         Statement.RETURN_GENERATED_KEYS);
          // Do we have a parent id?
          if (parentID == -1)
          {
              // -1 means no parent and is stored as NULL, since FK_PARENTID would reject -1;
              // getLogEvent maps NULL back to -1.
              stmt.setNull(1, Types.BIGINT);
          }
          else
          {
              stmt.setLong(1, parentID);
          }
          stmt.setString(2, msgID);
          stmt.setInt(3, msgType);
          stmt.setTimestamp(4, new Timestamp(timestamp.getTime()));
          stmt.setString(5, user);
          stmt.setString(6, session);

          // Make the query and get the results
          stmt.execute();
          ResultSet rs = stmt.getGeneratedKeys();
          rs.next();
          index = rs.getLong(1); // Grab the generated id for this message
          rs.close();

          // Now, add the inserts one at a time
          if (inserts != null)
          {
              stmtForInserts = conn.prepareStatement(Stmt.INSERT_INSERT.getSQL(),  Statement.RETURN_GENERATED_KEYS);
              for (int i=0; i < inserts.length; i++)
              {
                  stmtForInserts.setLong(1, index);
                  // Positions are stored 0-based in array order; the (MSG_ID, POSITION) primary
                  // key allows one value per position.
                  stmtForInserts.setInt(2, i);
                  stmtForInserts.setString(3, inserts[i]);
                  stmtForInserts.execute();
              }
          }

          // Commit it all
          conn.commit();
      }
      catch (Throwable t)
      {
          // Throwable is caught rather than only SQLException, so any failure, including a null
          // timestamp, rolls back and returns -1 instead of propagating.
          Log.exception(this, METHOD, t);
          index = -1;
          // We had a problem rollback
          try
          {
              if (conn != null)
              {
                  conn.rollback();
              }
          }
          catch (SQLException e)
          {
              Log.exception(this, METHOD, e);
          }
      }
      finally
      {
          // Each close has its own try so that one failing close does not skip the others.
          try {
            if (stmt != null) {
                stmt.close();
            }
          } catch (SQLException e1) {
              Log.exception(this, METHOD, e1);
          }
          try {
              if (stmtForInserts != null) {
                  stmtForInserts.close();
              }
          } catch (SQLException e) {
              Log.exception(this, METHOD, e);
          }

          try {
              if (conn != null) {
                  conn.close();
              }
            } catch (SQLException e) {
                Log.exception(this, METHOD, e);
            }

      }
      
      // -1 on any failure, otherwise the generated message ID.
      return index;
  }

  /**
   * Get all the of the children and children of children events of the parent with the specified index
   * @param index the index of the parent log event
   * @return a LogEventBundle
   */
  public LogEventBundle getLogEventWithChildren(final long index) {
      // Each query runs on a fresh LDB with its own connection, which execute opens and closes.
      Query q = new Query() {
          public LogEventBundle query(LDB ldb) throws SQLException {
              return ldb.getLogEventWithChildren(index);
          }
      };
      
      return execute(q);
  }
  
  public LogEventBundle getRecentParentEvents(final int number) {
    Query q = new Query() {
          public LogEventBundle query(LDB ldb) throws SQLException {

              return ldb.getRecentParentEvents(number);
          }
    };

    return execute(q);
  }

  public LogEventBundle getRecentSessionEvents(final String sessionName, final int number) {
    Query q = new Query() {
          public LogEventBundle query(LDB ldb) throws SQLException {
              return ldb.getRecentSessionEvents(sessionName, number);
          }
    };

    return execute(q);
  }

  /**
   * Recursive method that traces an SQL exception and all of its chained next exceptions.
   */
  private static void traceSQLException(SQLException sqle, String method) {
    Log.warning(LogDB.class, method, sqle.getMessage());
    Log.exception(LogDB.class, method, sqle);
    // Follows the getNextException chain so every linked exception is logged, not just the first.
    SQLException nextException = sqle.getNextException();
    if (nextException != null) {
      Log.warning(LogDB.class, method, "Next Exception = " + nextException.getMessage());
      traceSQLException(nextException, method);
    }

  }
  
  /**
   * Execute the specified Query
   * @param query the query instance
   * @return a message bundle containing the results
   */
  private LogEventBundle execute(Query query) {
      final String METHOD = "execute";
      LogEventBundle bundle = null;
      // If open or the query throws SQLException, it is logged and the caller gets null.
      LDB ldb = new LDB(datasource);
      try {
          ldb.open();

          bundle = query.query(ldb);
      } catch (SQLException sqle) {
          traceSQLException(sqle, METHOD);
      } finally {
          try {
              ldb.close();
          } catch (SQLException sqle) {
              traceSQLException(sqle, METHOD);
          }
      }
      
      return bundle;
  }

  private interface Query {
      public LogEventBundle query(LDB ldb) throws SQLException;
  }

  
  /**
   * Our Message Database class
   */
  private static class LDB {
    /*
     * instance variables
     */
    private EmbeddedDataSource local_datasource;
    public Connection conn;
    /**
     * Statements are cached per LDB. An LDB lives for one execute call on one connection, so the
     * cache never outlives that connection.
     */
    private Map<Stmt, PreparedStatement> statements = new HashMap<Stmt, PreparedStatement>();

    public LDB(EmbeddedDataSource datasource) {
        this.local_datasource = datasource;
    }
    
    /**
     * Open the database
     * @throws SQLException
     */
    public void open() throws SQLException {
        this.conn = local_datasource.getConnection();
    }

    public void close() throws SQLException {
        if (conn != null) {
            this.conn.close();
        }
    }

    private PreparedStatement getStatement(Stmt key, Connection theConn) throws SQLException {
        PreparedStatement stmt = statements.get(key);
        // A cached statement that has been closed is prepared again on the given connection.
        if ((stmt == null) || stmt.isClosed()) {
            stmt = theConn.prepareStatement(key.getSQL());
            statements.put(key, stmt);
        }
        return stmt;
    }

    /**
     * Gets the specified log event by index.
     * @param index the index of the parent log event to get
     * @return the bundle
     */
    public LogEventBundle getLogEventWithChildren(long index) {
        final String METHOD = "getLogEventWithChildren";

        // First, let's get the parent log event
        LogEvent parent = getLogEvent(index);
        
        // getLogEvent returns null for a missing row or an SQL error; either case is reported as
        // bundle IWNE9002E with the index as its insert.
        if (parent == null) {
            Log.trace(this, METHOD, "Parent not found. index = " + index );
            return new LogEventBundle("IWNE9002E", new String[] { Long.valueOf(index).toString()});
        }

        // Now let's get the ids of the children
        List<Long> childIDs = getChildrenIDs(index);
        
        // Now let's get the children
        ArrayList<LogEvent> children = new ArrayList<LogEvent>(childIDs.size());
        for (int i = 0; i < childIDs.size(); i++) {
            long cid = childIDs.get(i);
            // A row listed as its own child is skipped so that it does not recurse on itself.
            if (index != cid) {
                LogEventBundle childrenBundle = getLogEventWithChildren(cid);
                children.add(childrenBundle.getParentEvent());
            }
        }
        
        // Set the children on the parent log event
        LogEvent[] childrenArray = children.toArray(new LogEvent[children.size()]);
        parent.setChildren(childrenArray);
        
        // And return the bundle
        return new LogEventBundle(parent);
    }

    /**
     * Gets the IDs of the direct children, if they exist, for a message event with the given index.
     * The lookup is done based on the parentID of the messages in the database.
     * @param index the message event to get the children for
     * @return the list of child indexes
     */
    private List<Long> getChildrenIDs(long index) {
        final String METHOD = "getChildrenIDs";
        ArrayList<Long> childIDs = new ArrayList<Long>();
        ResultSet rs = null;
        try {
            // We need to get the ids of our children
            PreparedStatement stmt = getStatement(Stmt.CHILDREN_IDS, conn);
            stmt.setLong(1, index);
            // This is set on every call because the cached statement is reused.
            stmt.setMaxRows(MAX_CHILDREN);
            rs = stmt.executeQuery();
            while (rs.next()) {
                long childID = rs.getLong(1);
                childIDs.add(childID);
            }    

        } catch (SQLException sqle) {
            traceSQLException(sqle, METHOD);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                traceSQLException(e, METHOD);
            }
        }
        
        return childIDs;
    }

    /**
     * Get the last number of parent events
     * @param number the number of events
     * @return the array of events, the array may be smaller than the requested amount
     */
	public LogEventBundle getRecentParentEvents (int number) throws SQLException {

		// First lets get the ids in reverse order (the most recent events will have the highest ids in the table)
        ArrayList<Long> idList = new ArrayList<Long>(number);

		PreparedStatement stmt = getStatement(Stmt.RECIENT_IDS, conn);
		// JDBC treats 0 as no limit, so number 0 returns every top-level message; a negative
		// number fails.
		stmt.setMaxRows(number);
		ResultSet rs = stmt.executeQuery();
		try {
			while (rs.next()) {
				long id = rs.getLong(1);
				idList.add(id);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}

		// Now lets get the message for each of those indexes
		ArrayList<LogEvent> parentLE = new ArrayList<LogEvent>(idList.size());
		ArrayList<Long> errorIndexList = new ArrayList<Long>();
        for (long index : idList) {
            // Failed lookups are left out and logged below, so the bundle may hold fewer events
            // than idList.
            LogEvent le = getLogEvent(index);
            if (le != null) {
                parentLE.add(le);
            } else {
                errorIndexList.add(index); // add to log error list for report
            }
        }
        
        if (errorIndexList.isEmpty() == false) {
            Log.warning(this, "getRecentParentEvents", "The original query to the message DB returned message index(s) at the following: " 
                            + errorIndexList.toString() 
                            + ", however when we tried to look up the information for the message(s) we had problems.");
        }
        
		return new LogEventBundle(parentLE.toArray(new LogEvent[parentLE.size()]));
	}

    /**
     * Get the last number of parent events for a session
     * @param sessionName the session name
     * @param number the number of events
     * @return the array of events, the array may be smaller than the requested amount
     */
    public LogEventBundle getRecentSessionEvents (final String sessionName, int number)  {
        PreparedStatement stmt = null;
        ArrayList<Long> idList = new ArrayList<Long>(number);
        try {
            stmt = getStatement(Stmt.SESSION_EVENTS, conn);
            stmt.setString(1, sessionName);
            // As in getRecentParentEvents, 0 means no row limit.
            stmt.setMaxRows(number);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                long id = rs.getLong(1);
                idList.add(id);
            }
        }
        catch (SQLException sqle) {
            traceSQLException(sqle, "getRecentParentEvents");
        }
        LogEvent[] parentLogEvents = new LogEvent[idList.size()];
        for (int i=0; i<idList.size(); i++) {
          parentLogEvents[i] = this.getLogEvent(idList.get(i));
        }
        return new LogEventBundle(parentLogEvents);
	}

     /**
     * Get the element for the specified index
     * @param index the index of the element to get
     * @return the message element
     */
    private LogEvent getLogEvent(long index) {
        final String METHOD = "getLogEvent";

        // Counts the stages passed, so that the failure log shows where the lookup stopped.
        int debugStep = 0;
        LogEvent logEvent = null;
        ResultSet rs = null;
        try {
            // First, let's query for the message header
            PreparedStatement stmt = getStatement(Stmt.MSG_BY_ID, conn);
            debugStep++;
            stmt.setLong(1, index);
            rs = stmt.executeQuery();
            debugStep++;
            // It is a one to one mapping, so only one possible result. So we don't need to spin through the rs
            rs.next();
            long id = rs.getLong(1);
            long parentId = rs.getLong(2);
            // A NULL PARENTID becomes -1, matching the convention used by insertMessage.
            if (rs.wasNull()) {
                parentId = -1; // means no parent
            }
            String msgId = rs.getString(3);
            int msgtype = rs.getInt(4);
            Date tstamp = new Date(rs.getTimestamp(5).getTime());
            String user = rs.getString(6);
            String session = rs.getString(7);
            rs.close();
            
            // Now, let's query for all of its inserts
            debugStep++;
            stmt = getStatement(Stmt.INSERTS_BY_ID, conn);
            stmt.setLong(1, index);
            rs = stmt.executeQuery();
            debugStep++;

            String[] insertValue = new String[MAX_INSERTS];
            int maxIndex = -1;
            // Go through and grab all of the inserts from the database
            while (rs.next()) {
                int position = rs.getInt(2);
                String value = rs.getString(3);
                // Positions may have gaps; unfilled slots stay null until the compaction below.
                insertValue[position] = value;
                if (position > maxIndex) {
                    maxIndex = position;
                }
            }
            debugStep++;
            rs.close();

            // Now, let's query for the number of children, if any exist
            debugStep++;
            stmt = getStatement(Stmt.COUNT_OF_CHILD_MSGS, conn);
            stmt.setLong(1, index);
            rs = stmt.executeQuery();
            rs.next();
            int numChildren = rs.getInt(1);
            
            debugStep++;
            // It is time to put the message together. Go through the inserts and cut the insert fat!
            // In other words, put the inserts values we found into the correct place in the array to be passed.
            String[] inserts = new String[maxIndex + 1];
            for (int i = 0; i <= maxIndex; i++) {
                inserts[i] = insertValue[i];
                if (inserts[i] == null) {
                    Log.error(this, METHOD, "Insert " + i + " this message was lost.");
                    inserts[i] = MISSING_INSERT;
                }
            }
            debugStep++;
            
            logEvent = new LogEvent(id, parentId, msgId, msgtype, inserts, tstamp, user, session, numChildren);
            debugStep++;

        } catch (SQLException sqle) {
            // The index is logged along with the step, since the exception alone does not say
            // which message failed.
            Log.warning(this, METHOD, "We had problems after debugStep marker number " + debugStep);
            Log.warning(this, METHOD, "We were searching for info on message ID " + index);
            traceSQLException(sqle, METHOD);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                traceSQLException(e, METHOD);
            }
        }

        return logEvent;
    }
  }
}
