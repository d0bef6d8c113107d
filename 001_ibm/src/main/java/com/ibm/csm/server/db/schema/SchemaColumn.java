package com.ibm.csm.server.db.schema;

import com.ibm.csm.server.db.exception.DBSchemaException;
import com.ibm.csm.server.db.exception.DBSchemaRecreateTableException;
import com.ibm.csm.server.log.DBCfgLog;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A single table column. It extends SchemaTable so each column carries its schema and table name,
 * and those take part in equality.
 */
public class SchemaColumn
extends SchemaTable
implements Serializable
{

    static final String sccsId = "@(#)22       1.3  CSM-Server/com/ibm/csm/server/db/schema/SchemaColumn.java, CSM-Server, CSM-hippoborg 5/28/10 10:55:07";

    public static final String className = SchemaColumn.class.getName();

    static private final long serialVersionUID = 8800252294193759585L;

    private String columnName = null;

    private String columnType = null;

    private int length = 0;

    private boolean nullable;

    private String defaultValue = null;

    /**
     * Default constructor
     */
    public SchemaColumn() {
    }

    /**
     * Constructs an object that represents a single column in a database table.
     *
     * @param schemaName
     * @param tableName
     * @param columnName
     * @param type
     * @param length
     * @param isNullable
     * @param defaultValue
     */
    public SchemaColumn(String schemaName,
	    String tableName,
	    String columnName,
	    String type,
	    int length,
	    boolean isNullable,
	    String defaultValue) {
	super(schemaName, tableName);

	this.columnName = columnName;
	this.columnType = type;
	this.length = length;
	this.nullable = isNullable;
	this.defaultValue = defaultValue;
    }

    /**
     * @return the columnName
     */
    public String getColumnName() {
	return columnName;
    }

    /**
     * @param columnName
     *            the columnName to set
     */
    public void setColumnName(String columnName) {
	this.columnName = columnName;
    }

    public String getColumnType() {
	return columnType;
    }

    public void setColumnType(String columnType) {
	this.columnType = columnType;
    }

    public String getDefaultValue() {
	return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
	this.defaultValue = defaultValue;
    }

    public int getLength() {
	return length;
    }

    /**
     * @param length
     *            the length to set
     */
    public void setLength(int length) {
	this.length = length;
    }

    /**
     * @return the nullable
     */
    public boolean isNullable() {
	return nullable;
    }

    /**
     * @param nullable
     *            the nullable to set
     */
    public void setNullable(boolean nullable) {
	this.nullable = nullable;
    }

    public boolean isVarchar() {
	// columnType must not be null, and the test ignores case.
	if (columnType.equalsIgnoreCase("VARCHAR")) {
	    return true;
	} else {
	    return false;
	}
    }

    public boolean isBlob() {
	if (columnType.equalsIgnoreCase("BLOB")) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Compares the list of columns of the current table with the target table.
     *
     * @param currentTable
     * @param targetTable
     * @return
     */
    public static ArrayList<String> compareColumns(
	    SchemaTable currentTable,
	    SchemaTable targetTable)
    throws DBSchemaException,
    DBSchemaRecreateTableException
    {
	String methodName = "compareColumns";
	DBCfgLog.log.entry(className, methodName);

	ArrayList<String> statements = new ArrayList<String>();

	// Walks only the target's columns, so a column present in the current table but absent from
	// the target is never dropped.
	if (targetTable == null || targetTable.getColumns() == null) {
	    /*
	     * If the table does not exist in the target schema, then it really
	     * does not matter. Leave it alone.
	     */
	    DBCfgLog.log.trace(className, methodName, "Table exists in old schema but not target schema. Nothing to do.");
	    return statements;
	} else {
	    ArrayList<SchemaColumn> currentColumns = null;

	    if (currentTable != null) {
		// a copy: the current table keeps all of its columns for a re-creation
		currentColumns = new ArrayList<SchemaColumn>(currentTable.getColumns());
	    }

	    ArrayList<SchemaColumn> targetColumns = targetTable.getColumns();

	    // Compare the columns
	    for (SchemaColumn targetColumn : targetColumns) {
		String statement = null;
		int index = -1;

		if (currentColumns != null) {
		    // indexOf relies on equals, which matches names only. A column with the same name but
		    // a different type or nullability therefore counts as found.
		    index = currentColumns.indexOf(targetColumn);
		}

		if (index == -1) {
		    /*
		     * The column in the target table was not found in the current
		     * table. Add it.
		     */
		    statement = targetColumn.addColumnStatement(targetTable.getFullTableName());
		} else {
		    // Removing the match means a second target column equal to it is treated as new and
		    // added.
		    SchemaColumn currentColumn = currentColumns.remove(index);

		    // Now check the size.
		    if (currentColumn.getLength() < targetColumn.getLength()) {
			if (currentColumn.isVarchar() && targetColumn.isVarchar()){
			    /*
			     * Issue an ALTER TABLE to expand the column in both
			     * the table and the schema.
			     */
			    statement = targetColumn.alterVarcharLength(targetTable.getFullTableName());
			}
			else if (currentColumn.isBlob() && targetColumn.isBlob()) {
			    /*
			     * The table must be dropped and re-created. All data will be lost.
			     */
			    throw new DBSchemaRecreateTableException();
			} else {
			    DBCfgLog.log.debug(className, methodName, "Column lengths do not match. This could lead to runtime errors if not corrected.");
			    throw new DBSchemaException("Column lengths do not match on a type that cannot be altered.");
			}
		    }

		}
		if (statement != null) {
		    statements.add(statement);
		}
	    }
	}
	DBCfgLog.log.exit(className, methodName, "Returning " + statements.size() + " statements.");
	return statements;
    }

    /**
     * Uses this column's length, so call it on the target column to widen to the target size.
     */
    public String alterVarcharLength(String tableName) {
	StringBuffer statement = new StringBuffer();

	// Issue the ALTER statement for the given column
	statement.append("ALTER TABLE ");
	statement.append(tableName);
	statement.append(" ALTER COLUMN ");
	statement.append(getColumnName());
	statement.append(" SET DATA TYPE VARCHAR(");
	statement.append(getLength());
	statement.append(")\n");

	return statement.toString();
    }

    public String addColumnStatement(String tableName) throws DBSchemaException {

	// Enforce the fact that you must define a DEFAULT value when creating a
	// new column with a NOT NULL column
	if (!isNullable() && (getDefaultValue() == null || getDefaultValue().equalsIgnoreCase("NULL"))) {
	    String msg = new StringBuffer("Cannot add NOT NULL column ")
	    .append(getColumnName())
	    .append(" in an ALTER TABLE statement for ")
	    .append(tableName)
	    .append(" without specifying a DEFAULT value.\n")
	    .append(this.toString())
	    .toString();

	    DBCfgLog.log.error(className, "addColumnStatement", msg);
	    throw new DBSchemaException(msg);
	}

	StringBuffer statement = new StringBuffer();

	// Issue the ALTER statement for the given column
	statement.append("ALTER TABLE ");
	statement.append(tableName);
	statement.append(" ADD COLUMN ");

	statement.append(setColumnData());
	statement.append("\n");

	return statement.toString();
    }

    public String setColumnData() throws DBSchemaException {
	StringBuffer statement = new StringBuffer();

	statement.append(getColumnName());
	statement.append(" ");
	// The trimmed type decides whether a length is written, but the type text is written as
	// stored.
	String columnType = getColumnType().trim();
	statement.append(getColumnType());

	// Only VARCHAR, BLOB and CHAR take a length, e.g. "NAME VARCHAR(128) NOT NULL DEFAULT 'x'".
	// The default is written verbatim, so a string default must carry its own quotes.
	if (columnType.equalsIgnoreCase("VARCHAR") ||
		columnType.equalsIgnoreCase("BLOB") ||
		columnType.equalsIgnoreCase("CHAR")) {
	    statement.append("(");
	    statement.append(getLength());
	    statement.append(")");
	}
	if (isNullable() == false) {
	    statement.append(" NOT NULL");
	}
	if (getDefaultValue() != null && !getDefaultValue().equalsIgnoreCase("NULL")) {
	    statement.append(" DEFAULT ");
	    statement.append(getDefaultValue());
	}

	return statement.toString();
    }

    /**
     * Generates a comma separated list of column names. This is used to
     * generate the list of the primary key table columns.
     *
     * @param columns
     * @return
     */
    public static String getColumnsString(ArrayList<SchemaColumn> columns) {
	StringBuffer cols = new StringBuffer();

	boolean needComma = false;
	// An empty list gives an empty string.
	for (SchemaColumn col : columns) {
	    if (needComma) {
		cols.append(", ");
	    }

	    needComma = true;
	    cols.append(col.getColumnName());
	}

	return cols.toString();
    }

    /**
     * Determines if the data type is a "NUMBER". These types typically do not
     * need a length to define them.
     *
     * @param type
     * @return
     */
    public static boolean isNumber(String type) {
	if (type == null) {
	    return false;
	}

	// The test ignores case but not surrounding spaces.
	type = type.toUpperCase();
	if (type.equals("INTEGER") ||
		type.equals("SMALLINT") ||
		type.equals("BIGINT") ||
		type.equals("REAL") ||
		type.equals("DOUBLE") ||
		type.equals("FLOAT") ||
		type.equals("DECIMAL") ||
		type.equals("NUMERIC")) {
	    return true;
	} else {
	    return false;
	}
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ibm.csm.server.db.schema.SchemaTable#toXMLString(java.lang.String)
     */
    @Override
    public String toXMLString(String tabs) {
	StringBuffer sb = new StringBuffer(tabs);
	sb.append("<column>\n");

	sb.append(tabs + "\t");
	sb.append("<name>");
	sb.append(columnName);
	sb.append("</name>\n");

	sb.append(tabs + "\t");
	sb.append("<type>");
	sb.append(columnType);
	sb.append("</type>\n");

	sb.append(tabs + "\t");
	sb.append("<length>");
	sb.append(length);
	sb.append("</length>\n");

	// The default element is left out when there is no default, and nullable is written as true or
	// false.
	if (defaultValue != null) {
	    sb.append(tabs + "\t");
	    sb.append("<default>");
	    sb.append(defaultValue);
	    sb.append("</default>\n");
	}

	sb.append(tabs + "\t");
	sb.append("<nullable>");
	sb.append(nullable);
	sb.append("</nullable>\n");

	sb.append(tabs);
	sb.append("</column>\n");

	return sb.toString();
    }

    @Override
    public String toString() {
	StringBuffer sb = new StringBuffer(columnName);
	sb.append(" ");
	sb.append(columnType);
	// Unlike setColumnData, this shows a length for every non-numeric type and prints a "NULL"
	// default.
	if (!isNumber(columnType)) {
	    sb.append("(");
	    sb.append(length);
	    sb.append(")");
	}
	if (!nullable) {
	    sb.append(" NOT NULL");
	}
	if (defaultValue != null) {
	    sb.append(" DEFAULT ");
	    sb.append(defaultValue);
	}

	return sb.toString();
    }

    @Override
    /**
     * Two columns are considered equal if they have the same schema name,
     * table nanme and column name
     */
    public boolean equals(Object o) {
	// Check for null first
	if (o == null) {
	    return false;
	}

	// Check for the correct object type
	if (o instanceof SchemaColumn) {
	    SchemaColumn that = (SchemaColumn) o;

	    // Equality is on naming
	    return (this.getColumnName().equals(that
		    .getColumnName()) && super.equals(o));
	} else {
	    // Invalid object type
	    return false;
	}
    }

    @Override
    public int hashCode() {
	// Plain concatenation lets different names hash alike, for example table "AB" with column "C"
	// and table "A" with column "BC". equals still tells them apart.
	return (getSchemaName() + getTableName() + columnName).hashCode();
    }


}
