package com.ibm.csm.server.db.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/** 
 * Represents an instance of a Schema.
 */
public class SchemaInstance implements Serializable {	
    final static String sccsId = "@(#)25       1.4  CSM-Server/com/ibm/csm/server/db/schema/SchemaInstance.java, CSM-Server, CSM-hippoborg 5/28/10 10:45:37"; //$NON-NLS-1$
	    	
	private static final long serialVersionUID = -2135830294872336366L;

	/** Schema name */
    private String schemaName = null;
        
    /** List of tables defined for this schema */
    private ArrayList<SchemaTable> tables;
    
    /**
     * Constructor
     */
    public SchemaInstance(){
    }
    
    /**
     * Constructor
     * 
     * @param name
     *            The name of the schema
     */
    public SchemaInstance(String name) {
        this.schemaName = name;
    }

    /**
     * @return Returns the schemaName.
     */
    public String getSchemaName() {
        return schemaName;
    }

    
    /**
     * Sets the name of the schema
     * 
     * @param schemaName to set.
     */
    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }
    /**
     * @return Returns the tables.
     */
    public ArrayList<SchemaTable> getTables() {
        // Null until setTables is called, because neither constructor creates the list.
        return tables;
    }
    
    /**
     * Sets the tables that belong to this schema
     * 
     * @param tables
     *          The list of SchemaTable objects defined to this schema
     */
    public void setTables (ArrayList<SchemaTable> tables){
        this.tables = tables;
    }
    
    /** 
     * Utility method
     * @param array
     *          The array to print
     * @return string containing a printable version of the passed array 
     */    
    public static String printArray(ArrayList<String> array){
        StringBuffer sb = new StringBuffer();
        String s;
        // A null list gives an empty string. Every entry, the last included, is followed by two
        // spaces.
        if (array != null){
            for (Iterator<String> itr = array.iterator(); itr.hasNext(); ){
                s = itr.next();
                sb.append(s);
                sb.append("  "); //$NON-NLS-1$
            }
        }
        return sb.toString();
    }
    
    /**     
     * @param tab
     *          Tab character(s) to prepend to each line of XML
     *
     * @return an XML representation of this schema and its tables
     */
    public String toXMLString(String tab) {
        // tab goes before the opening and closing tags, and each table's XML is indented one tab
        // further.
        StringBuffer sb = new StringBuffer(tab);
        
        sb.append("<schema>\n"); //$NON-NLS-1$

        sb.append(tab + "\t"); //$NON-NLS-1$
        sb.append("<name>"); //$NON-NLS-1$
        sb.append(schemaName);
        sb.append("</name>\n"); //$NON-NLS-1$

        SchemaTable table;
        if (tables != null) {
            for (Iterator<SchemaTable> itr = tables.iterator(); itr.hasNext();) {
                table = itr.next();
                // Null entries in the table list are skipped.
                if (table != null){
                    sb.append(table.toXMLString(tab + "\t")); //$NON-NLS-1$
                }
            }
        }

        sb.append(tab);
        sb.append("</schema>\n"); //$NON-NLS-1$
        
        return sb.toString();
    }
       
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("Schema "); //$NON-NLS-1$
        sb.append(schemaName);
        SchemaTable table;
        sb.append(":\n"); //$NON-NLS-1$
        if (tables != null) {
            for (Iterator<SchemaTable> itr = tables.iterator(); itr.hasNext(); ){
                table = itr.next();
                // Tables are appended with no separator between them, each through
                // SchemaTable.toString.
                sb.append(table);
            }
        }
        
        return sb.toString();
    }
        
}   // End class SchemaInstance
