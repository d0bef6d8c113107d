package com.ibm.csm.server.db.schema;

import com.ibm.csm.server.db.DBUtility;
import com.ibm.csm.server.db.exception.DBSchemaException;
import com.ibm.csm.server.db.exception.DBSchemaFileParseException;
import com.ibm.csm.server.log.DBCfgLog;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Holds a database name and its schemas, read either from a live connection or from the XML schema
 * file. Two instances are compared to produce the DDL that upgrades one into the other.
 */
public class DatabaseManager
implements Serializable {

	static final String sccsId = "@(#)21       1.3  CSM-Server/com/ibm/csm/server/db/schema/DatabaseManager.java, CSM-Server, CSM-hippoborg 3/19/10 11:01:45";

	static private final long serialVersionUID = -665468993168881228L;

	public static final String className = DatabaseManager.class.getName();

	/**
	 * The name of the database as defined in the database.
	 */
	private String dbName = null;

	/**
	 * The list of schemas in the database
	 */
	private	ArrayList<SchemaInstance>  schemas = null;

	/**
	 *
	 * @param conn
	 * @throws DBSchemaException
	 */
	public DatabaseManager(Connection conn)
	throws DBSchemaException {

		// Determine the database name based upon the url in the connection
		dbName = getDatabaseNameFromConnection(conn);

		// Read all of the tables of interest in the schemas that we are watching
		schemas = readSchemasForConnection(conn);
	}

	/**
	 * Construct a DatabaseManager that contains only the schema
	 * defined in the XML schema file. This is here to allow a user
	 * to create a schema from an XML file.
	 *
	 * @throws DBSchemaException
	 */
	public DatabaseManager()
	throws DBSchemaException {

		// The name is set to the schema file path rather than a database name, and toXMLString
		// writes it in the name element.
		dbName = "database/TPC-R_Database_Schema.xml";
		try {
			schemas = SchemaXMLParser.readDBSchemasFromXML();
		} catch (DBSchemaFileParseException e) {
			// Parse errors are rethrown as DBSchemaException so callers handle a single exception
			// type.
			throw new DBSchemaException(
					"Excecption caught parsing XML file", e);
		}
		return;
	}
	/**
	 * @return the dbName
	 */
	public String getDbName() {
		return dbName;
	}

	/**
	 * @param dbName the dbName to set
	 */
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	/**
	 * @return the schemas
	 */
	public ArrayList<SchemaInstance> getSchemas() {
		return schemas;
	}

	/**
	 * @param schemas the schemas to set
	 */
	public void setSchemas(ArrayList<SchemaInstance> schemas) {
		this.schemas = schemas;
	}



	/**
	 * Flattens the tables of every schema into one new list, skipping null schemas and schemas
	 * with no tables. The schema list itself must not be null.
	 */
	public ArrayList<SchemaTable> getAllTables() {
		ArrayList<SchemaTable> tables = new ArrayList<SchemaTable>();

		for (SchemaInstance schema : schemas) {
			if (schema != null && schema.getTables() != null && schema.getTables().size() > 0) {
				tables.addAll(schema.getTables());
			}
		}

		return tables;
	}

	/**
	 * Determines the list of defined tables in each of the schemas
	 * provided by the connection.
	 *
	 * @param conn
	 * @throws DBSchemaException
	 */
	public ArrayList<SchemaInstance>  readSchemasForConnection(Connection conn)
	throws DBSchemaException {
		String methodName = "readSchemasForConnection";

		DBCfgLog.log.entry(className, methodName);

		// Get the list of schema names in the database
		ArrayList<String> schemaNames = getSchemaNames(conn);

		ArrayList<SchemaInstance>  schemas = new ArrayList<SchemaInstance>();
		// Only schemas listed in DBUtility.schemaNames are read, in that array's order. Other
		// schemas in the database are ignored, and the name match is case-sensitive.
		for (int i = 0; i < DBUtility.schemaNames.length; i++) {
			String schemaName = DBUtility.schemaNames[i];

			// Check to make sure the schema is in the database
			if (schemaNames.contains(schemaName)) {
				SchemaInstance schema = new SchemaInstance(schemaName);
				schema.setTables(SchemaTable.readTables(schemaName, conn));
				schemas.add(schema);

				StringBuffer message = new StringBuffer("Schema: ");
				message.append(schemaName);
				message.append(", #tables:  ");
				message.append(schema.getTables().size());
				DBCfgLog.log.trace(className, methodName, message.toString());
			}
		}

		DBCfgLog.log.exit(className, methodName);
		return schemas;
	}

	/**
	 * Compares this database to the target database. Any statements needed
	 * to correct the changes will be returned.
	 * @param targetDB
	 * @return
	 * @throws DBSchemaException
	 */
	public ArrayList<String> compareSchemas(DatabaseManager targetDB)
	throws DBSchemaException {
		String methodName = "compareSchemas";
		DBCfgLog.log.entry(className, methodName);

		// This database is the current side and targetDB is the target, so the returned statements
		// change this database to match targetDB.
		ArrayList<SchemaTable> currentTables = getAllTables();
		ArrayList<SchemaTable> targetTables = targetDB.getAllTables();

		DBCfgLog.log.trace(className, methodName, "Current schema has " + currentTables.size() + " tables. Target schema has " + targetTables.size() + " tables.");
		// Now compare the two sets of schemas.
		ArrayList<String> changeStatements = SchemaTable.compareTables(currentTables, targetTables);


		DBCfgLog.log.exit(className, methodName, "Returning " + changeStatements.size() + " SQL statements.");
		return changeStatements;
	}


	/**
	 * @param conn
	 * @throws DBSchemaException
	 */
	public static void upgradeSchema(Connection conn)
	throws DBSchemaException {
		String methodName = "upgradeSchema";
		DBCfgLog.log.entry(className, methodName);

		// Load the target schema from XML and the schema of the existing database
		DatabaseManager targetDB = new DatabaseManager();
		// The target is loaded from XML before the live database is read, so a schema file that
		// fails to parse stops the upgrade before any catalog query runs.
		DatabaseManager currentDB = new DatabaseManager(conn);

		// Compare the databases. The changes will be reported.
		ArrayList<String> changeStatements = currentDB.compareSchemas(targetDB);


		if (changeStatements == null || changeStatements.size() == 0) {
			DBCfgLog.log.trace(className, methodName, "Databases are equivalent. No changes to execute.");
		} else {
			// Send the statements to the database
			executeSQLStatements(changeStatements, conn);
		}

		DBCfgLog.log.exit(className, methodName, "Updated database with " + changeStatements.size() + " DDL statements.");
	}

	/**
	 * @param conn
	 */
	public static String getDatabaseNameFromConnection(Connection conn) {
		String url = "";

		try {
			url = conn.getMetaData().getURL();
		} catch (SQLException e) {
			// If something went wrong with the connection, the database name
			// is unknown and an empty name is used.
		}

		return url.substring(url.lastIndexOf("/")+1);
	}

	/**
	 * @param conn
	 * @throws DBSchemaException
	 */
	public static ArrayList<String> getSchemaNames(Connection conn)
	throws DBSchemaException {
		String methodName = "getSchemaNames";
		DBCfgLog.log.entry(className, methodName);

		ResultSet rs = null;
		ArrayList<String> schemaNames = new ArrayList<String>();
		try {
			rs = conn.getMetaData().getSchemas();
			while (rs.next()) {
				// TABLE_SCHEM is the schema-name column of the JDBC getSchemas result.
				String schemaName = rs.getString("TABLE_SCHEM");
				schemaNames.add(schemaName);
			}
		}
		catch (SQLException e) {
			throw new DBSchemaException("SQLException caught reading schema names.", e);
		}

		DBCfgLog.log.exit(className, methodName, schemaNames);
		return schemaNames;
	}

	/**
	 * Executes the given list of DDL statements
	 * @param changeStatements
	 * @param conn
	 * @throws DBSchemaException
	 */
	public static void executeSQLStatements(ArrayList<String> changeStatements, Connection conn)
	throws DBSchemaException {
		String methodName = "executeSQLStatements";
		DBCfgLog.log.entry(className, methodName);

		// Statements run one at a time in list order, each on a new Statement. The first failure
		// stops the loop and throws, and statements already executed are not undone here.
		for (String sqlStmt : changeStatements) {
			try {
				DBCfgLog.log.trace(className, methodName, "Executing statement: \n" + sqlStmt);
				conn.createStatement().execute(sqlStmt);
			}
			catch (SQLException e) {
				DBCfgLog.log.error(className, methodName, "Exception caught executing SQL: " + sqlStmt);
				DBCfgLog.log.exception(className, methodName, e);
				throw new DBSchemaException(e);
			}
		}

		DBCfgLog.log.exit(className, methodName);
	}

	/**
	 * Produces the XML version of this database. This is the output
	 * that is consumed by the parser to recreate the database.
	 *
	 */
	public String toXMLString() {
		StringBuffer sb = new StringBuffer();

		String tab = "";
		// Schemas are indented one tab only when the name element is written.
		if (getDbName() != null) {
			sb.append("<database>\n");
			sb.append("\t<name>");
			sb.append(dbName);
			sb.append("</name>\n");
			tab = "\t";
		}

		if (getSchemas() != null) {
			for (SchemaInstance schema : getSchemas()) {
				sb.append(schema.toXMLString(tab));
			}
		}

		sb.append("</database>\n");
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("Database: ");
		sb.append(dbName);
		sb.append("\n");

		// Requires a non-null schema list, unlike toXMLString, which checks for null.
		for (SchemaInstance schema : getSchemas()) {
			sb.append(schema);
		}

		return sb.toString();
	}

}
