/*
 * Declares the TPCRREPORTING schema: a SYSPROPERTIES table with SCHEMA_VERSION 0 and two
 * header/detail table pairs, one for session RPO samples and one for LSS out-of-sync history. Each
 * header row holds a session and sequence name under a generated ID. Detail rows point back to it
 * through SESSIONRPOID or LSSOOSHISTORYID and carry a QUERYTM timestamp plus the sampled values.
 * Unlike the TPCR log schema, these links are plain BIGINT columns with no foreign key, so
 * deleting a header row leaves its detail rows in place.
 */
package com.ibm.csm.server.log.db;

public class ReportingSchema extends DBSchema {
	
	/**
	 * Must match the TPCRREPORTING prefix written literally into every statement below.
	 */
	private static final String SCHEMA = "TPCRREPORTING";
	
	@Override
	public String getSchemaName() {
		return SCHEMA;
	}

	/**
	 * Each index follows the table it covers. QUERYTM indexes on both detail tables let lookups
	 * filter or sort by query time, and composite (SESSIONNAME, SEQUENCENAME) indexes on both
	 * header tables find a session's header row. Index names such as QUERYTM and SESSION share the
	 * schema's namespace, so any new index needs a name not already used here.
	 */
	@Override
	public DBEntry[] getSchema() {	
			// Version 0
		DBEntry[] schema = new DBEntry[] { 
				new DBSQLEntry("CREATE SCHEMA TPCRREPORTING"),
				
				new DBSQLEntry("CREATE TABLE TPCRREPORTING.SYSPROPERTIES "
							+ "(  PROP VARCHAR(100) NOT NULL, "
							+ " VAL VARCHAR(100), " 
							+ "\tPRIMARY KEY ( PROP "
							+ "))"),

				new DBSQLEntry("INSERT INTO TPCRREPORTING.SYSPROPERTIES "
							+ " VALUES ( 'SCHEMA_VERSION', '0' ) "),

				new DBSQLEntry("CREATE TABLE TPCRREPORTING.SESSIONRPO "
				            + "(  ID BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, "
				            + "SESSIONNAME VARCHAR(255) NOT NULL, "
				            + "SEQUENCENAME VARCHAR(255) NOT NULL, "   
				            + "   PRIMARY KEY ( ID ) "
				            + ")"),

				new DBSQLEntry("CREATE TABLE TPCRREPORTING.SESSIONRPODETAIL "
			        + "(  ID BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, "
                    + "SESSIONRPOID BIGINT NOT NULL, "
                    + "QUERYTM TIMESTAMP, "
                    + "HWTIME TIMESTAMP, "
                    + "QINTERVAL INT, "
                    + "MASTERSESSIONNUMBER INT, "
                    + "MASTERBOX VARCHAR(255), "
                    + "MASTERLSS INT, "
                    + "MASTERSTATE VARCHAR(255), "
                    + "LASTCGTIME TIMESTAMP, "
                    + "AVGRPO BIGINT, "
                    + "INSTRPO BIGINT, "
                    + "GOODCGS INT, "
                    + "FAILEDCGS INT, "
                    + "FAILEDCGATTEMPTS INT, "
                    + "TOTALLSSS INT, "
                    + "TOTALOOS BIGINT, "
                    + "TOTALJOINED INT, "
                    + "TOTALSUS INT, "
                    + "ERR INT, "
                    + "ERRSTATE VARCHAR(255), "
                    + "   PRIMARY KEY ( ID ) "
                    + ")"),

                new DBSQLEntry("CREATE TABLE TPCRREPORTING.LSSOOSHISTORY "
			            + "(  ID BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, "
			            + "SESSIONNAME VARCHAR(255) NOT NULL, "
			            + "SEQUENCENAME VARCHAR(255) NOT NULL, "   
			            + "   PRIMARY KEY ( ID ) "
			            + ")"),

			    new DBSQLEntry("CREATE TABLE TPCRREPORTING.LSSOOSHISTORYDETAIL "
		            + "(  ID BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, "
		            + "LSSOOSHISTORYID BIGINT NOT NULL, "
		            + "QUERYTM TIMESTAMP, "
		            + "HWTIME TIMESTAMP, "
		            + "QINTERVAL INT, "
		            + "SESSIONNUMBER INT, "
		            + "BOX VARCHAR(255), "
		            + "LSS INT, "
		            + "OOS BIGINT, "
		            + "   PRIMARY KEY ( ID ) "
		            + ")"),
		    
		        new DBSQLEntry("CREATE INDEX QUERYTM "
                    + "ON TPCRREPORTING.SESSIONRPODETAIL" 
                    + " (QUERYTM)"),
                
                new DBSQLEntry("CREATE INDEX SESSION "
                    + "ON TPCRREPORTING.SESSIONRPO" 
                    + " (SESSIONNAME,SEQUENCENAME)"),
    
                new DBSQLEntry("CREATE INDEX LSSOOSQUERYTM "
                    + "ON TPCRREPORTING.LSSOOSHISTORYDETAIL" 
		            + " (QUERYTM)"),
		    
		        new DBSQLEntry("CREATE INDEX LSSOOSSESSION "
		            + "ON TPCRREPORTING.LSSOOSHISTORY" 
		            + " (SESSIONNAME,SEQUENCENAME)")
		};

		// A new array is built on each call, so callers cannot change the statements seen by later
		// calls.
		return schema;
	}

}
