package com.ibm.csm.server.db.schema;

import com.ibm.csm.server.db.exception.DBSchemaException;
import com.ibm.csm.server.db.exception.DBSchemaRecreateTableException;
import com.ibm.csm.server.log.DBCfgLog;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Represents a table of a schema with its columns, primary key and indexes.
 */
public class SchemaTable extends SchemaInstance implements Serializable {
    final static String sccsId = "@(#)26       1.4  CSM-Server/com/ibm/csm/server/db/schema/SchemaTable.java, CSM-Server, CSM-hippoborg 5/28/10 10:45:38"; //$NON-NLS-1$
		
    /** Class name:field used for logging */
    public final static String className = SchemaTable.class.getName(); 
    	
  	private static final long serialVersionUID = 709346633528073250L;

    /** The name of the table */ 
    private String tableName = null;
    
    /** Columns in the table */
    private ArrayList<SchemaColumn> columns = new ArrayList<SchemaColumn>();
    
    /** Primary Key columns for the table */
    private SchemaConstraint primaryKey = null;
    
    /** Indexes for the table */
    private ArrayList<SchemaIndex> indexes = new ArrayList<SchemaIndex>();

    /** Default constructor */
    public SchemaTable(){        
    }
    
    /**
     * Constructor
     * 
     * @param tableName
     *          The name of the table
     */
    public SchemaTable (String tableName){
        this.tableName = tableName;
    }
    
    /**
     * Constructor
     * 
     * @param schemaName
     *          The name of the schema
     * @param tableName
     *          The name of the table
     */
    public SchemaTable (String schemaName, String tableName){
        super (schemaName);
        this.tableName = tableName;
    }
    
    /**
     * @return Returns the columns.
     */
    public ArrayList<SchemaColumn> getColumns() {
        return columns;
    }
    
    /**
     * Sets the columns defined to this table
     * 
     * @param columns
     *          ArrayList of SchemaColumn objects
     */
    public void setColumns(ArrayList<SchemaColumn> columns) {
        this.columns = columns;
    }

    /**
     * @return Returns the primaryKey.
     */
    public SchemaConstraint getPrimaryKey() {
        return primaryKey;
    }
    
    /**
     * Sets the primaryKey to be used by this table
     * 
     * @param primaryKey
     *          The primaryKey to be used by this table
     */
    public void setPrimaryKey(SchemaConstraint primaryKey) {
        this.primaryKey = primaryKey;
    }
    
    /**     
     * @return Returns the indexes.
     */
    public ArrayList<SchemaIndex> getIndexes() {
        return indexes;
    }
    
    /**
     * Sets the indexes defined for this table
     * 
     * @param indexes to set.
     */
    public void setIndexes(ArrayList<SchemaIndex> indexes) {
        this.indexes = indexes;
    }
    
    /**
     * @return Returns the tableName.
     */
    public String getTableName() {
        return tableName;
    }
    
    /**
     * Sets the name of the table
     * 
     * @param name
     *          The name of the table to set.
     */
    public void setTableName(String name) {
        this.tableName = name;
    }
    
    /**
     * Returns the table name prefixed with the schema name, 
     * if there was a schema name specified              
     * @return The fully qualified table name
     */
    public String getFullTableName(){
        // With schema SCH and table TAB this yields "SCH.TAB". With no schema it yields only
        // "TAB".
        return getSchemaName() == null ? tableName : getSchemaName() + "." + tableName;  //$NON-NLS-1$
    }
    
    /**
     * Adds the passed column to the list of columns defined for this table
     * @param column
     *          The column to be added
     */
    private void addColumn(SchemaColumn column){
        // setColumns can leave the list null, so it is created on first use.
        if (this.columns == null) {
            this.columns = new ArrayList<SchemaColumn>();
        }
        this.columns.add(column);
    }

    /**
     * Reads all defined tables for the specified schema
     * 
     * @param schemaName
     *          The schema to query
     * @param conn
     *          The database connection to use         
     * @return ArrayList<SchemaTable>
     *          The list of tables
     */
    public static ArrayList<SchemaTable> readTables (String schemaName, Connection conn) throws DBSchemaException {
       	String methodName = "readTables"; //$NON-NLS-1$
       	DBCfgLog.log.entry(className, methodName, schemaName);
       	
        // Return this array
        ArrayList<SchemaTable> tables = new ArrayList<SchemaTable>();
        
        ResultSet rs = null;
        DatabaseMetaData dbmd = null;
        try {
            dbmd = conn.getMetaData();
            
            // Get all columns for all tables defined under the specified schema
            rs = dbmd.getColumns(null, schemaName, null, null);
            
            // Assume that rs has been sorted by table name (then column index)                   
            SchemaColumn column;
            String currentTableName = null;
            String targetTableName;
            SchemaTable currentTable = null;
            while (rs.next()) {
                
                // Because rs has been sorted by table name:
                // Keep adding columns to the current table's list of columns                
                targetTableName = rs.getString("TABLE_NAME"); //$NON-NLS-1$
                // A change of TABLE_NAME, ignoring case, closes the table being built. Its primary
                // key and indexes are read and it is added to the list before the next table is
                // started.
                if (currentTableName == null){
                    currentTableName = targetTableName;
                    currentTable = new SchemaTable(schemaName, currentTableName);
                } else if (!currentTableName.equalsIgnoreCase(targetTableName)){
                    // This is a new table
                	
                	// Get the primary key constraints defined to the current table
                    currentTable.setPrimaryKey(SchemaConstraint.readPrimaryKey(schemaName, currentTableName, conn));
                    
                    // Get the indexes assigned to the current table
                    currentTable.setIndexes(SchemaIndex.readIndexes(schemaName, currentTableName, conn));
                    
                    tables.add(currentTable);
                    currentTable = new SchemaTable(schemaName, targetTableName);
                    currentTableName = targetTableName;
                }

                // Add the column to the current table                
                column = new SchemaColumn();
                column.setSchemaName(schemaName);
                column.setTableName(currentTableName);
                column.setColumnName(rs.getString("COLUMN_NAME")); //$NON-NLS-1$
                column.setColumnType(rs.getString("TYPE_NAME")); //$NON-NLS-1$
                
                column.setLength(rs.getInt("COLUMN_SIZE"));  //$NON-NLS-1$
                // Only DatabaseMetaData.columnNullable (1) counts as nullable.
                // columnNullableUnknown is treated as not null.
                column.setNullable(rs.getInt("NULLABLE") == 1 ? true : false); //$NON-NLS-1$
                column.setDefaultValue(rs.getString("COLUMN_DEF")); //$NON-NLS-1$
                currentTable.addColumn(column);                
            }
            // Add last table            
            if (currentTable != null) {
                // The loop closes a table only when the next one begins, so the last table is
                // finished here. An empty result set leaves currentTable null, and the method
                // returns an empty list.
                currentTable.setPrimaryKey(SchemaConstraint.readPrimaryKey(schemaName, currentTableName, conn));
                currentTable.setIndexes(SchemaIndex.readIndexes(schemaName, currentTableName, conn));
                tables.add(currentTable);
            }

        } catch (SQLException ex) {
            throw new DBSchemaException("SQLException caught reading tables.", ex); //$NON-NLS-1$
        }             
        DBCfgLog.log.exit(className, methodName, "Read " + tables.size() + " tables from schema " + schemaName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        DBCfgLog.log.exit(className, methodName);
        return tables;       
    }
        
    /**
     * Returns a complete list of the DDL for creating this table
     * 
     * @return ArrayList<String>
     * 			The DDL needed to create this table
     * @throws DBSchemaException
     */
    public ArrayList<String> createTable() throws DBSchemaException {
    	// Statements come in a fixed order: CREATE TABLE first, then the primary key, then each
    	// index, because the later ones refer to the table. Columns must be non-null. Example:
    	// SCH.T with two columns gives "CREATE TABLE SCH.T (\n    <col1>,\n    <col2>)\n", each
    	// column's text coming from SchemaColumn.setColumnData.
    	ArrayList<String> changeStatements = new ArrayList<String>();
    	
        StringBuffer statement = new StringBuffer();
        statement.append("CREATE TABLE "); //$NON-NLS-1$
        statement.append(getFullTableName());
        statement.append(" (\n    "); //$NON-NLS-1$
        
        ArrayList<SchemaColumn> columns = getColumns();
            
        SchemaColumn column;            
        boolean firstColumn = true;
        for (Iterator<SchemaColumn> itr = columns.iterator(); itr.hasNext(); ){
            column = itr.next();                
            if (!firstColumn){
                statement.append(",\n    "); //$NON-NLS-1$
            }
            firstColumn = false;                
            statement.append(column.setColumnData());
        }
        statement.append(")\n"); //$NON-NLS-1$
        
        changeStatements.add(statement.toString());
        
        if (getPrimaryKey() != null){
        	changeStatements.add(getPrimaryKey().createPrimaryKey());                        
        }
        
        // Add any indexes
        if (getIndexes() != null){
        	for (SchemaIndex index : getIndexes()) {
                changeStatements.add(index.createIndexStatement());
            }
        }

        return changeStatements;
    }
        
    /**
     * Returns a complete list of the DDL for re-creating this table
     * 
     * @param currentTable
     *          The table as it is in the database now
     * @return ArrayList<String>
     * 			The DDL needed to re-create this table
     * @throws DBSchemaException
     */
    public ArrayList<String> recreateTable(SchemaTable currentTable) throws DBSchemaException {
    	// The statements run in this order: create TMP_<table> with this table's columns, copy all
    	// rows into it, drop the table, then create it again with its primary key and indexes.
    	// After that the rows are copied back and the temp table is dropped. The data must reach
    	// the temp table before the drop, so the order cannot change.
    	ArrayList<String> changes = new ArrayList<String>();
    	
    	// A fresh SchemaTable has no primary key and no indexes, so the temp table gets only the
    	// columns. Example: SCH.ORDERS is copied through SCH.TMP_ORDERS.
    	SchemaTable tempTable = new SchemaTable();
    	tempTable.setSchemaName(getSchemaName());
    	tempTable.setTableName("TMP_" + getTableName()); //$NON-NLS-1$
    	tempTable.setColumns(getColumns());
    	
    	// Create a temp table with the needed columns for this table
    	changes.addAll(tempTable.createTable());
    	
    	StringBuffer sb;
    	
    	// Populate the temp table. The current table may lack columns of this one or hold them in
    	// another order, so the columns both have are copied by name; the others take their default.
    	ArrayList<SchemaColumn> copiedColumns = new ArrayList<SchemaColumn>(getColumns());
    	copiedColumns.retainAll(currentTable.getColumns());
    	String copiedColumnNames = SchemaColumn.getColumnsString(copiedColumns);
    	sb = new StringBuffer("INSERT INTO "); //$NON-NLS-1$
    	sb.append(tempTable.getFullTableName());
    	sb.append(" (").append(copiedColumnNames).append(") SELECT "); //$NON-NLS-1$ //$NON-NLS-2$
    	sb.append(copiedColumnNames).append(" FROM "); //$NON-NLS-1$
    	sb.append(getFullTableName());
    	changes.add(sb.toString());
    	
    	// Drop the current table
    	sb = new StringBuffer("DROP TABLE "); //$NON-NLS-1$
    	sb.append(getFullTableName());
    	changes.add(sb.toString());
    	
    	// Create the new version of this table
    	changes.addAll(createTable());
    	
    	// Populate the new version of this table with data from the temp table, which has the same
    	// columns in the same order
    	sb = new StringBuffer("INSERT INTO "); //$NON-NLS-1$
    	sb.append(getFullTableName());
    	sb.append(" SELECT * FROM "); //$NON-NLS-1$
    	sb.append(tempTable.getFullTableName());
    	changes.add(sb.toString());
    	
    	// Drop the temp table 
    	sb = new StringBuffer("DROP TABLE "); //$NON-NLS-1$
    	sb.append(tempTable.getFullTableName());
    	changes.add(sb.toString());
    	
    	return changes;
    }
    
    /**
     * Compares the two arrays of SchemaTable objects to generate 
     * DDL needed to build the current table schema to match 
     * the target table schema
     * 
     * @param currentTables
     *          ArrayList of SchemaTable objects representing the 
     *          current database schema            
     * @param targetTables 
     *          ArrayList of SchemaTable objects representing the
     *          target database schema
     * @return ArrayList<String>
     *          The DDL needed to make the current table schema
     *          match the target table schema
     * @throws DBSchemaException     
     */
    public static ArrayList<String> compareTables (ArrayList<SchemaTable> currentTables, ArrayList<SchemaTable> targetTables) 
    	throws DBSchemaException {
    	String methodName = "compareTables";
    	DBCfgLog.log.entry(className, methodName); 
    	
        ArrayList<String> changeStatements = new ArrayList<String>();
        int index = -1;
        ArrayList<String> changes = null;
        SchemaTable currentTable = null;
        
        // Tables are matched by equals: the table name and schema, ignoring case.
        for (SchemaTable targetTable : targetTables) {
        	
            index = -1;
            
            // A null currentTables means no table exists yet, so every target table is created.
            if (currentTables != null) {
                index = currentTables.indexOf(targetTable);
            }
            
            if (index == -1) {
                // The target table is not part of currentTables.
                // Create the table
                changes = targetTable.createTable();
                changeStatements.addAll(changes);
                
            	DBCfgLog.log.trace(className, methodName, targetTable.getFullTableName() + " does not exist. Generating DDL:\n" + printArray(changes));
                
            } else {            	
                // The caller's currentTables list is changed: the matched table is removed.
                // Afterwards the list holds only tables with no match in the target, and this
                // method generates no statements for them.
                currentTable = currentTables.remove(index);
                
                DBCfgLog.log.trace(className, methodName, "Comparing table: " + currentTable + " to table: " + targetTable); 
                
                try {
                    // Update any columns as needed
                    changes = SchemaColumn.compareColumns(currentTable, targetTable);
                    if (changes.size() > 0){
                        changeStatements.addAll(changes);
                        
                        DBCfgLog.log.trace(className, methodName, "Changes: " + printArray(changes)); 
                    }
                    
                    // Compare the primary key constraints                    
                    SchemaConstraint primaryKey =  currentTable.getPrimaryKey();
    	            // The key comparison runs only when the current table has a primary key.
    	            if (primaryKey != null && !primaryKey.getColumnNames().isEmpty()) {
    	                changes = primaryKey.comparePrimaryKeys(targetTable.getPrimaryKey());
    	                if (changes.size() > 0){
                            changeStatements.addAll(changes);
                        }    	            	
    	            } else if (targetTable.getPrimaryKey() != null) {
    	                changeStatements.add(targetTable.getPrimaryKey().createPrimaryKey());
    	            }

    	            // Update indexes as needed
                    changes = SchemaIndex.compareIndexes(currentTable.getIndexes(), targetTable.getIndexes());
                    if (changes != null && changes.size() > 0){
                        changeStatements.addAll(changes);
                    }
                } catch (DBSchemaRecreateTableException e) {
                	// Re-create this table
                	changes = targetTable.recreateTable(currentTable);
                	changeStatements.addAll(changes);
                }
            }
        }
        
        DBCfgLog.log.exit(className, methodName, "Returning " + changeStatements.size() + " SQL statements.");
        
        return changeStatements;
    }
     
    /**      
     * @param tabs
     *          Tab character(s) to prepend to each line of XML
     * @return an XML representation of this schema table
     */
    public String toXMLString(String tabs) {
        StringBuffer sb = new StringBuffer(tabs);
        sb.append("<table>\n"); //$NON-NLS-1$
          
        sb.append(tabs + "\t"); //$NON-NLS-1$
        sb.append("<name>"); //$NON-NLS-1$
        sb.append(tableName);
        sb.append("</name>\n"); //$NON-NLS-1$
        
        // columns and indexes must be non-null here. Output order is name, columns, primary key,
        // indexes.
        for (SchemaColumn column : columns){
        	// <column>
            sb.append(column.toXMLString(tabs + "\t")); //$NON-NLS-1$
        }

        // <pk>
        if (primaryKey != null) {
        	sb.append(primaryKey.toXMLString(tabs + "\t")); //$NON-NLS-1$
        }

        // <index>
        for (SchemaIndex index : indexes) {
            sb.append(index.toXMLString(tabs + "\t")); //$NON-NLS-1$
        }

        sb.append(tabs);
        sb.append("</table>\n"); //$NON-NLS-1$
        
        return sb.toString();
    }
    
    /**
     * @see java.lang.Object#toString()
     */
	public String toString() {
        StringBuffer sb = new StringBuffer(getFullTableName());
        sb.append(" ("); //$NON-NLS-1$
        boolean needComma = false;
        SchemaColumn column;
        for (Iterator<SchemaColumn> itr = columns.iterator(); itr.hasNext(); ){
            column = itr.next();
            if (needComma){
                sb.append(", "); //$NON-NLS-1$
            }
            needComma = true;
            sb.append(column);
        }
        sb.append(")"); //$NON-NLS-1$
        return sb.toString();
    }
    
	/**
	 * Return true if this object is equal to the passed object
	 * @param o 
	 *          Object to be compared to this object 
	 * @return boolean
	 *          true/false
	 */
	public boolean equals(Object o){
	    if (o == null){
	        return false;
	    }
	    
	    if (o instanceof SchemaTable){
	        SchemaTable that = (SchemaTable)o;
	        
	        // Tables are equal when their full names match ignoring case and their schemas are
	        // both null or equal ignoring case. The schema check is needed because full names
	        // alone would match a table named "SCH.TAB" with no schema to table TAB in schema SCH.
	        return (this.getFullTableName().equalsIgnoreCase(that.getFullTableName()) &&
	        		((this.getSchemaName() == null && that.getSchemaName() == null) ||
	        				(this.getSchemaName() != null && this.getSchemaName().equalsIgnoreCase(that.getSchemaName()))));
	    }
	    return false;	    
	}

    public int hashCode(){
        return (getSchemaName() + getTableName()).hashCode();
    }
    
}   // End class SchemaTable
