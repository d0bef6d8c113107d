package com.ibm.csm.server.db;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.exception.DBSchemaException;
import com.ibm.csm.server.db.exception.NoDBConnectionException;
import com.ibm.csm.server.db.schema.DatabaseManager;
import com.ibm.csm.server.db.schema.SchemaColumn;
import com.ibm.csm.server.db.schema.SchemaTable;
import com.ibm.csm.server.log.DBCfgLog;
import com.ibm.csm.server.util.FileUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * This class is responsible for copying data from one database configuration to another.
 * <p>To use this class you will create a connection to a database source (somewhere) and a connection
 * to the duplicate (e.g. embedded database). Once the schema has been created and matches the source database
 * call <code>copyData</code> to copy all the data from the source to the target.</p> 
 */
public class DataMigrator {
    static final String sccsId = "@(#)18       1.4  CSM-Server/com/ibm/csm/server/db/DataMigrator.java, CSM-Server, CSM-hippoborg 5/28/10 10:57:41";
    public static final String className = DataMigrator.class.getName();
    
    /**
     * Copy all of the data from one database to another.
     * <p>The name of each column (or attribute) is used to build the select statement as well
     * as to build the insert statement for the target/copy-to database.</p>
     * @param fromConn The database connection to copy from.
     * @param toConn The database connection to copy to.
     * @throws CSMDBException One of the schemas is invalid or a null connection was passed in.
     * @see SchemaTable
     * @see SchemaColumn
     */
    public static void copyData(Connection fromConn, Connection toConn) throws CSMDBException, DBSchemaException {
        final String methodName = "copyData";
        DBCfgLog.log.entry(className, "copyData");
        int totalRows = 0;
        long totalTimeStart = System.currentTimeMillis();
        
        // A null connection should stop us fast since almost every call in this method is using the connections.
        if (fromConn == null) {
            DBCfgLog.log.error(className, methodName, "From connection is null. Unable to copy any data.");
            throw new NoDBConnectionException("Null connection.");
        }
        
        if (toConn == null) {
            DBCfgLog.log.error(className, methodName, "To connection is null. Unable to copy any data.");
            throw new NoDBConnectionException("Null connection.");
        }
        
        DatabaseManager fromDB = new DatabaseManager(fromConn);
        ArrayList<SchemaTable> fromTables = fromDB.getAllTables();
        DBCfgLog.log.trace(className, methodName, fromTables.size() + " in 'from' schema.");
        
        DatabaseManager toDB= new DatabaseManager(toConn);
        ArrayList<SchemaTable> toTables = toDB.getAllTables();
        DBCfgLog.log.trace(className, methodName, toTables.size() + " in 'to' schema.");
        
        // Check that we have tables to copy.
        if (fromTables.size() == 0) {
            DBCfgLog.log.exit(className, methodName, "No tables to copy.");
            return;
        }
        
        // Check that we have tables to copy to.
        if (toTables.size() == 0) {
            DBCfgLog.log.error(className, methodName, "No tables to copy to.");
            // The source has tables but the target has none, so the embedded database is removed
            // before failing.
            deleteEmbeddedDatabase();
            throw new DBSchemaException("Target database has no tables to copy to but source table has tables to copy.");
        }
        
        PreparedStatement fromPS = null;
        PreparedStatement toPS = null;
        ResultSet fromRS = null;
        int rowsDeleted = 0;
        
        // Declared outside the loop and reassigned for each table.
        StringBuffer queryStmt = null;
        StringBuffer insertStmt = null;
        
        // Configuration setting to purge the target tables before copying the data.
        boolean purgeDB = CSMConfiguration.get("db.clearall", "false").equalsIgnoreCase("true");
        
        for (SchemaTable fromTable : fromTables) {
            // Find the matching table in the target tables.
            int index = toTables.indexOf(fromTable);
            String tableName = fromTable.getFullTableName();
            if (index == -1) {
                DBCfgLog.log.trace(className, methodName, "No match for table " + tableName + " in target schema.");
                continue;
            }

            // Take the matching table out of the 'to' list.
            SchemaTable toTable = toTables.remove(index);
            
            // Get the columns that match the 'to' table from the 'from' table.
            ArrayList<SchemaColumn> columns = buildColumnList(fromTable, toTable);
            // No shared column names is fatal for the whole migration, not just for this table.
            if (columns.size() < 1) {
                DBCfgLog.log.error(className, methodName, "Column names do not match across table: " + toTable.getFullTableName());
                deleteEmbeddedDatabase();
                throw new DBSchemaException("Column names do not match.");
            }
            
            // Get a string list of columns to select.
            String columnsString = SchemaColumn.getColumnsString(columns);
            queryStmt = new StringBuffer("SELECT ");
            queryStmt.append(columnsString);
            queryStmt.append(" FROM ");
            queryStmt.append(tableName);

            insertStmt = new StringBuffer("INSERT INTO ");
            insertStmt.append(tableName);
            insertStmt.append(" (");
            insertStmt.append(columnsString);
            insertStmt.append(") VALUES (");
            boolean needComma = false;
            // One placeholder per column, e.g. three columns give "?, ?, ?".
            for (int i=0; i<columns.size(); i++) {
                if (needComma) {
                    insertStmt.append(", ");
                }
                needComma = true;
                insertStmt.append("?");
            }
            insertStmt.append(")");
            
            // Check if we're supposed to purge the table.
            if (purgeDB) {
                String purgeStmt = "DELETE FROM " + tableName;
                rowsDeleted = 0;
                try {
                    Statement stmt = toConn.createStatement();
                    rowsDeleted = stmt.executeUpdate(purgeStmt);
                    stmt.close();
                    DBCfgLog.log.trace(className, methodName, "Deleted " + rowsDeleted + " from " + tableName);
                }
                catch (SQLException e) {
                    DBCfgLog.log.error(className, methodName, "SQLException caught deleting from table " + tableName);
                }
            }
            
            String queryStr = queryStmt.toString();
            String insertStr = insertStmt.toString();
            DBCfgLog.log.trace(className, methodName, "Select statement: " + queryStr);
            DBCfgLog.log.trace(className, methodName, "Insert statement: " + insertStr);
            
            try {
                fromPS = fromConn.prepareStatement(queryStr);
                toPS = toConn.prepareStatement(insertStr);
                fromRS = fromPS.executeQuery();
                int count = 0;
                long startTime = System.currentTimeMillis();
                while (fromRS.next()) {
                    count++;
                    for (int i=1; i<=columns.size(); i++) {
                        Object object = fromRS.getObject(i);
                        if (object == null) {
                            // setNull needs a SQL type, so it is taken from the source column at
                            // the same position. Select and insert list the columns in the same
                            // order because both use one columnsString.
                            toPS.setNull(i, fromRS.getMetaData().getColumnType(i));
                        }
                        else {
                            toPS.setObject(i, object);
                        }
                    }
                    toPS.executeUpdate();
                }
                // Added only when the table finishes without an exception.
                totalRows += count;
                long endTime = System.currentTimeMillis();
                DBCfgLog.log.trace(className, methodName, "Copied " + count + " rows to table " + tableName + " in " + (endTime - startTime) + " milliseconds.");
                
            } catch (SQLException e) {
                // SQLSTATE 23505 is the standard unique-key violation. It skips the rest of this
                // table's rows, keeps the rows already inserted, leaves this table out of the
                // total and moves on to the next table.
                if ("23505".equalsIgnoreCase(e.getSQLState())) {
                    DBCfgLog.log.trace(className, methodName, "Duplicate row copying data.");
                    continue;
                }
                // Any other SQL failure deletes the directory at db.cloudscape.location, whichever
                // connection failed, and then aborts the whole copy.
                deleteEmbeddedDatabase();
                throw new CSMDBException("SQLException caught copying data.", e);
            } finally {
                try { if (fromRS != null) fromRS.close(); } catch (SQLException e) { }
                try { if (fromPS != null) fromPS.close(); } catch (SQLException e) { }
                try { if (toPS != null) toPS.close(); } catch (SQLException e) { }
                fromRS = null;
                fromPS = null;
                toPS = null;
            }
        }
        long totalTime = System.currentTimeMillis() - totalTimeStart;
        // Integer division truncates, e.g. 1999 ms is logged as 1 second.
        DBCfgLog.log.exit(className, methodName, "Database migration complete. Copied " + totalRows + " rows in " + totalTime/1000 + " seconds." );
    }
    
    /**
     * Analyze two table objects and build a list of their common columns.
     * @param fromTable The original table.
     * @param toTable The target table.
     * @return An ArrayList of the columns <b>in the 'to' table</b> that were found in the 'from' table. 
     */
    public static ArrayList<SchemaColumn> buildColumnList(SchemaTable fromTable, SchemaTable toTable) throws DBSchemaException {
        final String methodName = "buildColumnList";
        DBCfgLog.log.entry(className, methodName, (fromTable != null ? fromTable.getFullTableName(): null));
        
        ArrayList<SchemaColumn> columns = new ArrayList<SchemaColumn>();
        
        // Every null input yields an empty list, which copyData treats as a column mismatch.
        if (fromTable == null) {
            DBCfgLog.log.error(className, methodName, "From table is null. Unable to compare columns.");
            return columns;
        }
        
        if (toTable == null) {
            DBCfgLog.log.error(className, methodName, "To table is null. Unable to compare columns.");
            return columns;
        }
        
        ArrayList<SchemaColumn> fromColumns = fromTable.getColumns();
        ArrayList<SchemaColumn> toColumns = toTable.getColumns();
        
        if (fromColumns == null) {
            DBCfgLog.log.error(className, methodName, "From table column list is null. Unable to compare columns.");
            return columns;
        }

        if (toColumns == null) {
            DBCfgLog.log.error(className, methodName, "To table column list is null. Unable to compare columns.");
            return columns;
        }
        
        String ingoredFromColumns = null;
        // Find all of the columns that were in the original table that are in the target table.
        for (SchemaColumn fromColumn : fromColumns) {
            String columnName = fromColumn.getColumnName();
            // The match uses SchemaColumn equality. The matched target column is removed so that
            // any target columns still left over are reported as ignored.
            int index = toColumns.indexOf(fromColumn);
            if (index == -1) {
                if (ingoredFromColumns == null) {
                    ingoredFromColumns = columnName;
                }
                else {
                    ingoredFromColumns += ", " + columnName;
                }
            }
            else {
                SchemaColumn toColumn = toColumns.remove(index);
                // A nullable source column may feed a non-null target column only if the target
                // has a default. Otherwise the embedded database is deleted and the copy fails.
                if (fromColumn.isNullable() && !toColumn.isNullable()) {
                    if (toColumn.getDefaultValue() == null) {
                        deleteEmbeddedDatabase();
                        throw new DBSchemaException("Column mismatch copying data. Nulls allowed in source table but not target table for " + toColumn.getFullTableName() + "." + columnName); 
                    }
                }
                // The result holds the target's column objects, in the order of the source table's
                // columns.
                columns.add(toColumn);
           }
        }
        
        StringBuffer message = new StringBuffer("Column List: ");
        message.append(SchemaColumn.getColumnsString(columns));
        if (ingoredFromColumns != null) {
            message.append(", Ignored columns in 'from' list: ");
            message.append(ingoredFromColumns);
        }
        if (toColumns.size() > 0) {
            message.append(", Ignored columns in 'to' list: ");
            message.append(toColumns);
        }
        DBCfgLog.log.exit(className, methodName, message.toString());
        
        return columns;
    }
    
    /**
     * Remove the embedded database files (directories actually).
     */
    private static void deleteEmbeddedDatabase() {
        String derbyDBPath = CSMConfiguration.get("db.cloudscape.location", "database/csmdb");
        FileUtils.deleteFile(derbyDBPath);
    }
}
