package com.ibm.csm.server.db.schema;

import com.ibm.csm.server.db.exception.DBSchemaException;
import com.ibm.csm.server.log.DBCfgLog;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Represents an index defined on a schema table.
 */
public class SchemaIndex extends SchemaTable implements Serializable {
    final static String sccsId = "@(#)24       1.4  CSM-Server/com/ibm/csm/server/db/schema/SchemaIndex.java, CSM-Server, CSM-hippoborg 5/28/10 10:45:36"; //$NON-NLS-1$

	/** Class name:field used for logging */
	public final static String className = SchemaIndex.class.getName(); 
	
	private static final long serialVersionUID = 4955883021652041284L;

    /** Key word to compare indexes */
    private final static String ASCENDING = "ASC";

    /** Key word to compare indexes */
    private final static String DESCENDING = "DESC";

    /** The name of the index */
    private String indexName;
    
    /** The columns and sort order, comma separated */
    private String columns = null;

    /** Unique indicator */
    private boolean unique = false;

    /**
     * Returns the columns and sort order
     * @return  
     *      The columns
     */
    public String getColumnsWithSort() {
        return columns;
    }

    /**
     * Sets the columns and sort order
     * @param columns 
     *      The columns to set.
     *      Format: colName [order], colName [order], ...
     */
    public void setColumnNames(String columns) {
        this.columns = columns;
    }

    /**
     * Adds a new column to the columns field
     * Appends a comma if not the first column to be added
     * @param column
     *      The new column.
     */
    public void addColumn(String column){
        // The first column is stored as is, and later ones are joined with ", ". columnsToXML
        // splits this format apart again.
        if (columns == null){
            columns = column;
        } else {
            columns += ", " + column;
        }
    }

    /**
     * @return Returns the name.
     */
    public String getIndexName() {
        return indexName;
    }

    /**
     * Sets the name of the index
     * @param indexName 
     *      The name to set.
     */
    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }
    
    /**
     * @return 
     *      The unique indicator
     */
    public boolean isUnique() {
        return unique;
    }

    /**
     * Sets the unique indicator
     * @param unique 
     *          The unique indicator
     */
    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    /**
     * Reads all non-unique indexes for the specified table
     * Note: Ignores indexes that have a name that starts with "SQL"
     * 
     * @param schemaName
     *      The schema of the table
     * @param tableName
     *      The table to query 
     * @param conn
     *      The database connection to use         
     * @return ArrayList<SchemaIndex> 
     *      The list of indexes
     */
    public static ArrayList<SchemaIndex> readIndexes(String schemaName, String tableName, Connection conn) throws DBSchemaException {
    	String methodName = "readIndexes"; //$NON-NLS-1$
    	DBCfgLog.log.entry(className, methodName, new Object[]{schemaName, tableName});
    	
        // Create an array for any indexes found
        ArrayList<SchemaIndex> indexes = new ArrayList<SchemaIndex>();
        
        ResultSet rs = null;
        try {
            DatabaseMetaData dbmd = conn.getMetaData();
            // unique=false asks for every index, not just unique ones, and approximate=false asks
            // for exact values. JDBC orders these rows by NON_UNIQUE, TYPE, INDEX_NAME and
            // ORDINAL_POSITION, so the columns of one index arrive together and in key order. The
            // grouping below depends on that.
            rs = dbmd.getIndexInfo(null, schemaName, tableName, false, false);

            SchemaIndex currentIndex = null;
            String col;
            String sort;
            String columnSort;
            while (rs.next()) {
                
                // Statistic rows carry a null INDEX_NAME, and the null check below drops them.
                // Only non-unique indexes pass the filter, so every SchemaIndex built here has
                // unique set to false.
                String indexName = rs.getString("INDEX_NAME"); //$NON-NLS-1$
                boolean nonUnique = rs.getBoolean("NON_UNIQUE"); //$NON-NLS-1$
                
                // Ignore indexes whose name starts with "SQL" and unique indexes
                if (indexName != null && 
                		!indexName.startsWith("SQL") && //$NON-NLS-1$
                    nonUnique) {             
                    
                    col = rs.getString("COLUMN_NAME"); //$NON-NLS-1$
                    sort = rs.getString("ASC_OR_DESC"); //$NON-NLS-1$
                    // ASC_OR_DESC is "A", "D" or null. Anything not starting with D, including
                    // null, is recorded as ASC. Example: rows (NAME, A) and (ID, D) give "NAME
                    // ASC, ID DESC".
                    if (sort != null && sort.toUpperCase().startsWith("D")){ //$NON-NLS-1$
                        sort = DESCENDING;
                    } else {
                        sort = ASCENDING;
                    }
                    columnSort = col + " " + sort; //$NON-NLS-1$
                                                
                    // A change of INDEX_NAME, compared ignoring case, marks the start of the next
                    // index.
                    if (currentIndex == null) {
                        // There are no indexes in the list yet 
                        currentIndex = new SchemaIndex();
                        
                        // Set the attributes
                        currentIndex.setSchemaName(schemaName);	
                        currentIndex.setTableName(tableName);	
                        currentIndex.setIndexName(indexName);
                        currentIndex.setUnique(!nonUnique);
                        currentIndex.addColumn(columnSort);

                    } else if (currentIndex.getIndexName().equalsIgnoreCase(indexName)) {
                        // The target column is part of the current index
                        currentIndex.addColumn(columnSort);
                        
                    } else {
                        // We are starting a new index
                        if (indexes.indexOf(currentIndex) == -1) {
                            DBCfgLog.log.trace(className, methodName, "Adding index (New index):" + currentIndex); //$NON-NLS-1$
                            indexes.add(currentIndex);
                        }
                        
                        currentIndex = new SchemaIndex();
                        
                        // Set the attributes
                        currentIndex.setSchemaName(schemaName);	
                        currentIndex.setTableName(tableName);	
                        currentIndex.setIndexName(indexName);
                        currentIndex.setUnique(!nonUnique);
                        currentIndex.addColumn(columnSort);
                    }
                    
                    // List membership uses equals, which compares the index name, schema and table
                    // ignoring case. Later rows that only extend the index just added therefore do
                    // not add it again.
                    if (currentIndex != null && indexes.indexOf(currentIndex) == -1) {
                        // Add the last index that was built 
                        DBCfgLog.log.trace(className, methodName, "Adding index (Last index):" + currentIndex); //$NON-NLS-1$
                        indexes.add(currentIndex);
                    }
                }
            }            
        } catch (SQLException e) {
            throw new DBSchemaException("SQLException caught reading indexes."); //$NON-NLS-1$
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    // Nothing more can be done if the close fails
                }
            }
        }
        
        if (indexes.size() > 0) {
        	DBCfgLog.log.exit(className, methodName, "Read " + indexes.size() + " indexes for table " + tableName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } else {
        	DBCfgLog.log.exit(className, methodName);
        }

        return indexes;      
    }
    
    /**
     * Constructs a 'CREATE INDEX' statement for the index
     * @return statement
     */
    public String createIndexStatement() {
        // Example: a unique index IX1 on SCH.TAB with columns "A ASC, B DESC" gives "CREATE UNIQUE
        // INDEX SCH.IX1 ON SCH.TAB (A ASC, B DESC)" followed by a newline. The column text is
        // inserted as stored, so it must already be valid SQL.
        StringBuffer statement = new StringBuffer();

        statement.append("CREATE "); //$NON-NLS-1$
        if (isUnique()) {
            statement.append("UNIQUE "); //$NON-NLS-1$
        }
        statement.append("INDEX "); //$NON-NLS-1$
        statement.append(getSchemaName());	
        statement.append("."); //$NON-NLS-1$
        statement.append(getIndexName());
        statement.append(" ON "); //$NON-NLS-1$
        statement.append(getFullTableName()); 
        statement.append(" ("); //$NON-NLS-1$
        statement.append(getColumnsWithSort());
        statement.append(")\n"); //$NON-NLS-1$

        return statement.toString();
    }
        
    /**
     * Constructs the 'DROP INDEX' statement for the index
     * @return statement
     */
    public String dropIndexStatement() {
        // The index is qualified with the schema in the same way as in createIndexStatement, so
        // the drop names the same object.
        StringBuffer statement = new StringBuffer("DROP INDEX "); //$NON-NLS-1$
        statement.append(getSchemaName());
        statement.append("."); //$NON-NLS-1$
        statement.append(getIndexName());

        return statement.toString();
    }
        
    /**
     * Compares the two arrays of indexes and generates 
     * drop and create statements as needed 
     * 
     * @param currentIndexes
     *          The indexes from the current database
     * @param targetIndexes
     *          The indexes from the target database
     * @return an ArrayList of DDL needed to alter the current indexes 
     *          to match the target indexes
     */
    public static ArrayList<String> compareIndexes(ArrayList<SchemaIndex> currentIndexes, ArrayList<SchemaIndex> targetIndexes) {
    	// Both lists must be non-null. The call changes currentIndexes: each current index matched
    	// by equals is removed from it.
    	String methodName = "compareIndexes"; //$NON-NLS-1$
    	DBCfgLog.log.entry(className, methodName, currentIndexes.toString() + targetIndexes.toString());
    	
        ArrayList<String> changeStatements = new ArrayList<String>();
        SchemaIndex targetIndex;
        
        int index;
        // Generate statements for any new indexes and changed indexes
        Iterator<SchemaIndex> itr = targetIndexes.iterator();        
        while (itr.hasNext()){
            targetIndex = itr.next();
            
            // Matching is by equals: index name plus schema and table, all ignoring case.
            index = currentIndexes.indexOf(targetIndex);
            if (index == -1){
                // This index does not exist on the current table
                // Find any index on this table that has the same columns and sort order                    
                Iterator<SchemaIndex> currentItr = currentIndexes.iterator();
                SchemaIndex currentIndex;
                while (currentItr.hasNext()){
                    currentIndex = currentItr.next();
                    // A current index under another name with the same column list, ignoring case,
                    // is dropped before the target is created. This keeps two indexes off the same
                    // columns. Only the first such index is dropped.
                    if (currentIndex.getColumnsWithSort().equalsIgnoreCase(targetIndex.getColumnsWithSort())){
                        // Get rid of the current index                            
                        changeStatements.add(currentIndex.dropIndexStatement());
                        break;
                    }
                }                    
                // Add an index statement
                changeStatements.add(targetIndex.createIndexStatement());
            } else {
                // Removing the match stops a later target index from matching it again.
                SchemaIndex currentIndex = currentIndexes.remove(index);
                // The current table contains the target index
                if (!currentIndex.getColumnsWithSort().equalsIgnoreCase(targetIndex.getColumnsWithSort())){
                    // The indexes do not match
                    // Drop the existing index, create the new one
                    changeStatements.add(targetIndex.dropIndexStatement());
                    changeStatements.add(targetIndex.createIndexStatement());
                } 
            }
        }
        
        DBCfgLog.log.exit(className, methodName, SchemaInstance.printArray(changeStatements));
        return changeStatements;
    }
    
    /**      
     * @param tab
     *          Tab character(s) to prepend to each line of XML 
     * @return an XML representation of this SchemaIndex
     */
    public String toXMLString(String tab) {
        // tab goes before the opening and closing tags. Child elements get one more tab, and
        // column elements go one level deeper again.
        StringBuffer sb = new StringBuffer(tab);
        sb.append("<index>\n"); //$NON-NLS-1$
        sb.append(tab + "\t"); //$NON-NLS-1$
        sb.append("<name>"); //$NON-NLS-1$
        sb.append(indexName);
        sb.append("</name>\n"); //$NON-NLS-1$
        sb.append(tab + "\t"); //$NON-NLS-1$
        sb.append("<unique>"); //$NON-NLS-1$
        sb.append(unique);
        sb.append("</unique>\n"); //$NON-NLS-1$

        sb.append(columnsToXML(tab + "\t")); //$NON-NLS-1$
        
        sb.append(tab);
        sb.append("</index>\n"); //$NON-NLS-1$
        
        return sb.toString();
    }
    
    /**
     * Parses the format built by addColumn. Entries are split on commas, then each is split into
     * name and sort on a single space, so names must hold neither. "A ASC, B" yields A/ASC and
     * B/ASC, a missing sort defaulting to ASC. Null or empty columns give an empty string.
     */
    public String columnsToXML(String tab){
        if (columns == null || columns.length() < 1) {
            return "";
        }
        
        StringBuffer sb = new StringBuffer();
        String[] cols = columns.split(",");
        for (int i = 0; i < cols.length; i++){
            String[] nameSort = cols[i].trim().split(" ");
            sb.append(tab);
            sb.append("<column>\n"); //$NON-NLS-1$
            sb.append(tab + "\t"); //$NON-NLS-1$
            sb.append("<name>"); //$NON-NLS-1$
            sb.append(nameSort[0]);
            sb.append("</name>\n"); //$NON-NLS-1$            
            sb.append(tab + "\t"); //$NON-NLS-1$
            sb.append("<sort>"); //$NON-NLS-1$
            if (nameSort.length > 1){
                sb.append(nameSort[1]); //$NON-NLS-1$
            } else {
                sb.append(ASCENDING); //$NON-NLS-1$
            }
            sb.append("</sort>\n"); //$NON-NLS-1$            
            sb.append(tab);
            sb.append("</column>\n"); //$NON-NLS-1$
        }
        return sb.toString();
    }
        
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (unique) {            
            sb.append(" UNIQUE "); //$NON-NLS-1$
        }
        sb.append("INDEX "); //$NON-NLS-1$
        
        sb.append(getSchemaName());	
        sb.append("."); //$NON-NLS-1$

        sb.append(indexName);
        sb.append(" ON "); //$NON-NLS-1$
        sb.append(getFullTableName());
        sb.append(" ("); //$NON-NLS-1$
        sb.append(getColumnsWithSort());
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
        
        if (o instanceof SchemaIndex){
            SchemaIndex that = (SchemaIndex)o;             
            // Indexes are equal when their names match ignoring case and SchemaTable.equals holds,
            // meaning the same schema and table ignoring case. The column lists are not compared.
            if (!(this.getIndexName().equalsIgnoreCase(that.getIndexName()) && super.equals(that))) {                
                return false;
            }
        }
        return true;
    }
    
    public int hashCode(){
        return (getSchemaName() + getTableName() + columns).hashCode();
    }
        
}   // End SchemaIndex
