/*
 * Declares the TPCR log schema: a SYSPROPERTIES table recording SCHEMA_VERSION 0, a MSGS table of
 * log messages with a generated ID and an optional PARENTID pointing at another message, and a
 * MSGINSERTS table holding each message's insert values keyed by message ID and position. Each
 * table is created before any constraint that references it.
 */
package com.ibm.csm.server.log.db;

public class LogSchema extends DBSchema {

    /**
     * Must match the TPCR prefix written literally into every statement below; changing one
     * without the others splits the tables from the schema name.
     */
    private static final String SCHEMA = "TPCR";
    
    @Override
    public String getSchemaName() {
        return SCHEMA;
    }

    /**
     * The UPDATE turning PARENTID -1 into NULL comes before FK_PARENTID is added, because -1
     * matches no ID and would break that constraint, while NULL marks a top-level message. Both
     * foreign keys cascade on delete, so deleting a message also deletes its inserts and, through
     * PARENTID, its child messages and theirs.
     */
    @Override
    public DBEntry[] getSchema() {  
            // Version 0
        DBEntry[] schema = new DBEntry[] {
                new DBSQLEntry("CREATE SCHEMA TPCR"),
                
                new DBSQLEntry("CREATE TABLE TPCR.SYSPROPERTIES "
                            + "(  PROP VARCHAR(100) NOT NULL, "
                            + " VAL VARCHAR(100), " 
                            + "\tPRIMARY KEY ( PROP "
                            + "))"),

                new DBSQLEntry("INSERT INTO TPCR.SYSPROPERTIES "
                            + " VALUES ( 'SCHEMA_VERSION', '0' ) "),

                new DBSQLEntry("CREATE TABLE TPCR.MSGS "
                            + "(  ID BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, "
                            + "PARENTID BIGINT, "
                            + "MSGID VARCHAR(20) NOT NULL, "
                            + "MSGTYPE INT, "
                            + "MSGTIME TIMESTAMP, "
                            + "USERNAME VARCHAR(255), "
                            + "SESSIONNAME VARCHAR(255), "   
                            + "   PRIMARY KEY ( ID ) "
                            + ")"),

                new DBSQLEntry("CREATE TABLE TPCR.MSGINSERTS "
                            + "(  MSG_ID BIGINT NOT NULL, "
                            + "POSITION INT NOT NULL, "
                            + "INSERTVAL VARCHAR(255), "
                            + "   PRIMARY KEY ( MSG_ID, POSITION )"
                            + ")"),
                
                new DBSQLEntry("ALTER TABLE TPCR.MSGINSERTS " 
                            + " ADD CONSTRAINT FK_ID "
                            + "  FOREIGN KEY (MSG_ID) "
                            + "    REFERENCES TPCR.MSGS (ID) "
                            + "    ON DELETE CASCADE"),
                
                new DBSQLEntry("UPDATE TPCR.MSGS "
                            + " SET PARENTID = NULL "
                            + " WHERE PARENTID = -1"),

                new DBSQLEntry("ALTER TABLE TPCR.MSGS " 
                            + " ADD CONSTRAINT FK_PARENTID "
                            + "FOREIGN KEY ( PARENTID ) "
                            + "   REFERENCES TPCR.MSGS (ID)"
                            + " ON DELETE CASCADE")
         };

         return schema;
    }

}
