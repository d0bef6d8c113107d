package com.ibm.csm.server.db.schema;

import com.ibm.csm.server.db.exception.DBSchemaException;
import com.ibm.csm.server.log.DBCfgLog;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A table constraint, such as a primary key, whose column names are held by position.
 */
public class SchemaConstraint
	extends SchemaTable
	implements Serializable
{

    static final String sccsId = "@(#)23       1.4  CSM-Server/com/ibm/csm/server/db/schema/SchemaConstraint.java, CSM-Server, CSM-hippoborg 5/28/10 10:45:36";

    public static final String className = SchemaConstraint.class.getName();

    static private final long serialVersionUID = 5304068877851958853L;

    /**
     * Constants for the different constraint types
     */
    public static final String PRIMARY_KEY = "PRIMARY KEY";
    public static final String FOREIGN_KEY = "FOREIGN KEY";

    /**
     * The type of constraint
     */
    private String constraintType = null;

    /**
     * The name of the constraint
     */
    private String constraintName = null;

    /**
     * The list of columns as a single string
     */
    private String columnsString = null;

    /*
     * The column names of the key or constraint.
     * The ordering of the columns is critical
     * when defining some primary keys such as
     * those representing multiple columns.
     */
    protected HashMap<Integer, String> columnNames = null;

    public SchemaConstraint() {
	// Initialize our column list
	columnNames = new HashMap<Integer, String>();
    }

    public SchemaConstraint(String type) {
	this.constraintType = type;

	// Initialize our column list
	columnNames = new HashMap<Integer, String>();
    }

    /**
     * @param columnNames the columnNames to set
     */
    public void setColumnNames(HashMap<Integer, String> columnNames) {
	this.columnNames = columnNames;
    }

    /**
     * @return the columnNames
     */
    public HashMap<Integer, String> getColumnNames() {
	return columnNames;
    }

    /**
     * Adds the given column to the list at the specified sequence id.
     * @param keySeq The index of the column.
     * @param column
     */
    public void addColumn(Integer keySeq, String column) {
	if (this.columnNames == null) {
	    this.columnNames = new HashMap<Integer, String>();
	}

	// A repeated key replaces the earlier column name.
	this.columnNames.put(keySeq, column);
    }


    /**
     * @return the constraintType
     */
    public String getConstraintType() {
	return constraintType;
    }

    /**
     * @param constraintType the constraintType to set
     */
    public void setConstraintType(String constraintType) {
	this.constraintType = constraintType;
    }

    /**
     * @return the constraintName
     */
    public String getConstraintName() {
	return constraintName;
    }

    /**
     * @param constraintName the constraintName to set
     */
    public void setConstraintName(String constraintName) {
	this.constraintName = constraintName;
    }

    /**
     * @return the columnsString
     */
    public String getColumnsString() {
	return columnsString;
    }

    /**
     * @param columnsString the columnsString to set
     */
    public void setColumnsString(String columnsString) {
	this.columnsString = columnsString;
    }

    public static SchemaConstraint readPrimaryKey(String schemaName, 
	    String tableName, Connection conn)
    throws DBSchemaException {
	String methodName = "readPrimaryKey";
	DBCfgLog.log.entry(className, methodName, new Object[] {schemaName, tableName});

	ResultSet rs = null;
	SchemaConstraint primaryKey = new SchemaConstraint(SchemaConstraint.PRIMARY_KEY);
	primaryKey.setSchemaName(schemaName);
	primaryKey.setTableName(tableName);

	try {
	    DatabaseMetaData dbmd = conn.getMetaData();

	    // A null catalog does not narrow the search. JDBC returns the rows ordered by column name,
	    // not key position, which is why each column is stored under its KEY_SEQ.
	    rs = dbmd.getPrimaryKeys(null, schemaName, tableName);

	    /*
	     * Set the information related to the primary key
	     */
	    boolean first = true;
	    while (rs.next()) {

		// The constraint name comes from the first row. A table with no primary key leaves the
		// name null and the column map empty.
		if (first) {
		    primaryKey.setConstraintName(rs.getString("PK_NAME"));
		    first = false;
		}

		/*
		 * The column when a primary key contains multiple columns we need the
		 * sequence so that we can generate in the appropriate order.
		 */
		Integer keySeq = Integer.valueOf(rs.getShort("KEY_SEQ"));
		String columnName = rs.getString("COLUMN_NAME");

		// Add columns based on their position
		primaryKey.addColumn(keySeq, columnName);
	    }

	    // Create the space separated list of columns
	    primaryKey.setColumnsAsString();

	}
	catch (SQLException e) {
	    throw new DBSchemaException("SQLException caught reading primary keys.", e);
	}
	finally {
	    if (rs != null) {
		try {
		    rs.close();
		} catch (SQLException e) {
		    // Nothing more can be done if the close fails.
		}
	    }
	}


	// Logs an empty string when the table has no primary key.
	DBCfgLog.log.exit(className, methodName, primaryKey.getConstraintName() != null ?
		primaryKey : "");

	return primaryKey;
    }

    public String createPrimaryKey() {
	StringBuffer statement = new StringBuffer();

	statement.append("ALTER TABLE ");
	statement.append(this.getFullTableName());
	statement.append(" ADD CONSTRAINT ");
	statement.append(this.getConstraintName());
	statement.append(" PRIMARY KEY (");
	HashMap<Integer, String> columns = this.getColumnNames();
	boolean firstColumn = true;
	for (int i = 0; i < columns.size(); i++) {
	    String column = columns.get(i);

	    if (firstColumn == false)
		statement.append(", ");

	    firstColumn = false;
	    statement.append(column);
	}
	statement.append(")\n");

	return statement.toString();
    }

    public ArrayList<String> comparePrimaryKeys(SchemaConstraint targetPK)
    throws DBSchemaException {
	String methodName = "comparePrimaryKeys";
	DBCfgLog.log.entry(className, methodName, targetPK.toString());


	ArrayList<String> changeStatements = new ArrayList<String>();

	DBCfgLog.log.trace(className, methodName, "Comparing primary key: " + 
		this.toString() + 
		" to: " + targetPK.toString());

	// Check to see if the primary keys are the same.
	if (this.equals(targetPK)) {
	    DBCfgLog.log.exit(className, methodName, "Constraints match.");

	    // Exit if the constraints match
	    return changeStatements;
	}

	// The old key is dropped before the new one is added, since a table holds only one primary
	// key. Any difference, even only in column order, produces both statements.
	changeStatements.add(dropPrimaryKey());
	changeStatements.add(targetPK.createPrimaryKey());

	DBCfgLog.log.trace(className, methodName, "Changes: " + printArray(changeStatements));
	return changeStatements;
    }


    public String dropPrimaryKey() {
	StringBuffer sb =  new StringBuffer("ALTER TABLE ");
	sb.append(getFullTableName());
	sb.append(" DROP PRIMARY KEY");

	return  sb.toString();
    }

    public void setColumnsAsString() {
	StringBuffer sb = new StringBuffer();

	boolean first = true;
	// Walks keys 1 through size, matching the 1-based KEY_SEQ values. Example: {1:"ID", 2:"TS"}
	// gives "ID TS". A gap in the keys, such as {1, 3}, writes "null" for the missing position.
	for (int i = 1; i < columnNames.size()+1; i++) {
	    Integer index = Integer.valueOf(i);

	    if (!first) {
		// add the separator
		sb.append(" ");
	    }

	    sb.append(columnNames.get(index));
	    first = false;
	}

	setColumnsString(sb.toString());
    }

    @Override
    public String toXMLString(String tab) {
	StringBuffer sb = new StringBuffer(tab);
	sb.append("<constraint>\n");

	sb.append(tab);
	sb.append("\t");
	sb.append("<name>");
	sb.append(constraintName);
	sb.append("</name>\n");

	sb.append(tab);
	sb.append("\t");
	sb.append("<type>");
	sb.append(constraintType);
	sb.append("</type>\n");

	sb.append(tab);
	sb.append("\t");
	sb.append("<columnList>");
	// The column list is written space separated, as built by setColumnsAsString.
	sb.append(this.getColumnsString());
	sb.append("</columnList>\n");


	sb.append(tab);
	sb.append("</constraint>\n");	


	return sb.toString();
    }

    @Override
    public String toString() {
	StringBuffer sb = new StringBuffer("CONSTRAINT ");
	sb.append(constraintName);
	sb.append(" ");
	sb.append(constraintType);
	sb.append(" (");
	sb.append(getColumnsString());
	sb.append(")");

	return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
	if (o == null) {
	    return false;
	}

	if (o instanceof SchemaConstraint) {
	    SchemaConstraint that = (SchemaConstraint) o;

	    // The name is compared ignoring case, but the type and the column string are compared
	    // exactly, so the same columns in another order do not match.
	    if (this.getConstraintType().equals(that.getConstraintType()) &&
		    this.getConstraintName().equalsIgnoreCase(that.getConstraintName()) &&
		    this.getColumnsString().equals(that.getColumnsString()) &&
		    super.equals(that)) {

		return true;
	    } else {
		return false;
	    }
	} else {
	    return false;
	}
    }

    @Override
    public int hashCode() {
	return (getSchemaName() + getTableName() + constraintName + constraintType).hashCode();
    }
}
