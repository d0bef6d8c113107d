package com.ibm.csm.server.db;

import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.RMLog;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a whole table in batches of at most MAX_HA_MASSIVE_QUERY_ROWS rows and keeps the ResultSet
 * open between calls. The result set and connection are closed once the last row is read or a read
 * fails.
 */
public class HaSyncMassiveQuery_NonDB2 extends DBCmdHandler implements IHaSyncMassiveQuery {

   /**
    * The maximum number of rows to return in each query.
    */
   public static final int MAX_HA_MASSIVE_QUERY_ROWS = 256;

   /**
    * Once false, getNextResults returns null and no further batches are read.
    */
   private boolean isValid = true;            // is this class in a valid state

   private ResultSet resultSet = null;        // the ResultSet from the query
   private String[] columnNames = null;       // the column names for the table
   private String[] columnTypeNames = null;   // the column type names for the table
   private boolean moreResults = false;       // are there more results to return
   private int numColumns = 0;                // number of columns in the result set

   public HaSyncMassiveQuery_NonDB2(String tableName, String indexColumn) throws CSMDBException {
      try {
         setSqlQuery(tableName, indexColumn);
      } catch (CSMDBException dbe) {
         throw dbe;
      }
   }

   private void setSqlQuery(String tableName, String indexColumn) throws CSMDBException {
      String sqlString = new StringBuffer("select * from ").append(tableName).toString();

      try {
          // Set before the select is issued, so a failure here stops before any query runs.
          setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
      } catch (CSMDBException dbe) {
         RMLog.log.exception(this, "setSqlQuery - error changing isolation level", dbe);
         throw dbe;
      }

      try {
         resultSet = query(sqlString);

         /*
          * There's no guarantee this query will actually return results depending
          * on the type of table we're accessing so get the first row just to be safe.
          * If there's no result, the query is invalid so mark the query as invalid so
          * future attempts to get the next batch will not work.
          */
         if (resultSet.next()) {
            // Column metadata is read only after a first row is known to exist. For an empty
            // table, columnNames stays null and numColumns stays 0.
            buildColumnNameArray(resultSet);
            // The cursor is left on the first row. The first getNextResults call reads this row
            // before advancing.
            moreResults = true;
         } else {
            // An empty table marks the query invalid, so getNextResults returns null rather than
            // an empty list.
            isValid = false;
         }
      } catch (SQLException sqle) {
         RMLog.log.exception(this, "setSqlQuery - sqlexception", sqle);
         isValid = false;
         if (resultSet != null) {
            try {
               resultSet.close();
            } catch (SQLException s) {
               RMLog.log.exception(this, "setSqlQuery - closing ResultSet", s);
            }
         }
         try {
            close();
         } catch (CSMDBException d) {
            RMLog.log.exception(this, "setSqlQuery - closing connection", d);
         }
         // The result set and connection are released before the converted exception propagates.
         throw handleSQLException(sqle);
      } catch (CSMDBException dbe) {
         RMLog.log.exception(this, "setSqlQuery - csmdbexception", dbe);
         isValid = false;
         if (resultSet != null) {
            try {
               resultSet.close();
            } catch (SQLException s) {
               RMLog.log.exception(this, "setSqlQuery - closing ResultSet", s);
            }
         }
         try {
            close();
         } catch (CSMDBException d) {
            RMLog.log.exception(this, "setSqlQuery - closing connection", d);
         }
         throw dbe;
      }
   }

   @Override
   public String[] getColumnNames() {
      return columnNames;
   }

   @Override
   public boolean hasMoreResults() {
      return moreResults;
   }

   @Override
   public List getNextResults() {
      // Returns null once the query is invalid, including for an empty table.
      if (resultSet != null && isValid) {
         List objectList = new ArrayList();
         try {
            boolean hasNext = true;
            boolean underMax = true;
            int count = 0;
            // On entry the cursor is always on an unread row. Each pass reads that row and then
            // advances.
            while (hasNext && underMax) {
               Object[] obj = buildObjectArray(resultSet);
               objectList.add(obj);
               hasNext = resultSet.next();
               // The check runs before count is incremented, so a batch holds exactly 256 rows: on
               // the 256th pass 255 < 255 fails. The cursor is then left on the next unread row
               // for the following call.
               underMax = (count < (MAX_HA_MASSIVE_QUERY_ROWS - 1));
               count++;
            }
            // The last row has already been added. Clearing moreResults makes the finally block
            // close everything.
            if (!hasNext) {
               moreResults = false;
            }
         } catch (SQLException sqle) {
            RMLog.log.exception(this, "setSqlQuery - sqlexception", sqle);
            isValid = false;
         } finally {
            // Closes only at the end of the data or after an error; otherwise everything stays
            // open for the next batch. Rows gathered before an SQLException are still returned.
            if (!isValid || !moreResults) {
               if (resultSet != null) {
                  try {
                     resultSet.close();
                  } catch (SQLException s) {
                     RMLog.log.exception(this, "setSqlQuery - closing ResultSet", s);
                  }
               }
               try {
                  close();
               } catch (CSMDBException d) {
                  RMLog.log.exception(this, "setSqlQuery - closing connection", d);
               }
            }
         }
         return objectList;
      } else {
         return null;
      }
   }

   @Override
   public int getNumColumns() {
      return numColumns;
   }

   /**
    * Helper method to pull the column names out of the result set and
    * store them in an array.
    */
   private final void buildColumnNameArray(ResultSet rs) throws SQLException {
      ResultSetMetaData md = null;
      try {
         md = rs.getMetaData();
         // numColumns fixes the width of every row array built later.
         numColumns = md.getColumnCount();
         columnNames = new String[numColumns];
         columnTypeNames = new String[numColumns];
         for (int i = 0; i < numColumns; i++) {
            columnNames[i] = md.getColumnName(i + 1);
            columnTypeNames[i] = md.getColumnTypeName(i + 1);
         }
      } catch (SQLException sqle) {
         // Only columnNames is reset; the caller marks the query invalid on this exception.
         columnNames = null;
         throw sqle;
      }
   }

   /*
    * This reads the fields from the resultset row pointed to by the
    * current ResultSet and returns an Object array containing the
    * column fields.
    * Null fields of known column types are replaced by a default value
    * (empty string, zero or false), and blobs are converted to objects.
    */
   private final Object[] buildObjectArray(ResultSet rs) throws SQLException {
      Object[] retval = null;
      try {

         retval = new Object[numColumns];
         for (int i = 0; i < numColumns; i++) {
            retval[i] = rs.getObject(i + 1);            // jdbc columns are one-based
            // Nulls of these types become defaults, and BIGINT gets an Integer 0 rather than a
            // Long. Nulls of any other type are logged and stay null.
            if (retval[i] == null) {
               if (columnTypeNames[i].equals("VARCHAR")) {
                  retval[i] = "";
               } else if (columnTypeNames[i].equals("SMALLINT")) {
                  retval[i] = new Integer(0);
               } else if (columnTypeNames[i].equals("INTEGER")) {
                  retval[i] = new Integer(0);
               } else if (columnTypeNames[i].equals("BIGINT")) {
                  retval[i] = new Integer(0);
               } else if (columnTypeNames[i].equals("BOOLEAN")) {
                  retval[i] = new Boolean(false);
               } else {
                  RMLog.log.error(this, "buildObjectArray", new StringBuffer("Column entry is NULL for ").append(columnNames[i]).append(": type=").append(columnTypeNames[i]).toString());
               }
            } else if (retval[i] instanceof Blob) {
               // Blob contents are converted while the row is still current.
               retval[i] = DBUtility.blobToObject((Blob) retval[i]);
            }
         }
      } catch (SQLException sqle) {
         throw sqle;
      }
      return retval;
   }
}
