/*
 * Defines the SVCGMREPORTING schema as an ordered list of statements: the schema itself, a
 * SYSPROPERTIES table seeded with SCHEMA_VERSION 0, and SESSIONRPODETAIL with an identity key and
 * an index on QUERYTM.
 */
package com.ibm.csm.server.log.db;

public class SVCGMReportingSchema extends DBSchema
{
	private static final String SCHEMA = "SVCGMREPORTING";

	@Override
	public String getSchemaName() {
		return SCHEMA;
	}
	
	@Override
	public DBEntry[] getSchema()
	{
		
		// The order of the entries matters: the schema comes before its tables, SYSPROPERTIES
		// before its row, and SESSIONRPODETAIL before its index. The column order fixes the
		// positions that SVCGMReportingDB reads.
		DBEntry[] schema = {
				// Creates the SVCGMREPORTING schema
				new DBSQLEntry(
						"CREATE SCHEMA " + SCHEMA),
				// Creates the system properties table.
				new DBSQLEntry(
						"CREATE TABLE " + SCHEMA + ".SYSPROPERTIES (" +
						"  PROP VARCHAR(100) NOT NULL," +
						"  VAL VARCHAR(100), " +
						"	PRIMARY KEY ( PROP ))"),
				new DBSQLEntry(
						"INSERT INTO "+SCHEMA+".SYSPROPERTIES " +
						" VALUES ( 'SCHEMA_VERSION', '0' ) "),
				
				new DBSQLEntry(
						"CREATE TABLE "+SCHEMA+".SESSIONRPODETAIL ("+
						"  ID BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY,"+
						" SESSIONNAME VARCHAR(255) NOT NULL,"+
						" SEQUENCENAME VARCHAR(255) NOT NULL,"+
						" QUERYTM TIMESTAMP,"+
						" CGNAME VARCHAR(255),"+
						" QINTERVAL INT,"+
						" RPO VARCHAR(10),"+
						" RPO_INT BIGINT, " +
						"    PRIMARY KEY ( ID ) )"),
						
						new DBSQLEntry(
"CREATE INDEX QUERYTM ON " + SCHEMA+".SESSIONRPODETAIL (QUERYTM)"),
				
		};
		return schema;
	}
	


}
