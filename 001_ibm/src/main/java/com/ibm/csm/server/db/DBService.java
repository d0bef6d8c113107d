/*
 * Holds one process-wide JDBC DataSource, built lazily by setup on the first connection request
 * and dropped by shutdown, so the next request builds it again. setup reads db.type: embedded and
 * cloudscape open a Derby database, DB2 builds a DB2 datasource from properties, and any other
 * value tries a JNDI lookup before falling back to Derby. A DB2 source is either kept, with its
 * schema upgraded off z/OS, or copied into a fresh Derby database. Each build ends with a data
 * migration. The isDB2 flag, the cached product text and dbConfigType are static state that later
 * calls read.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.CSMTrustedClientPrincipal;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.exception.DBSchemaException;
import com.ibm.csm.server.db.exception.NoDBConnectionException;
import com.ibm.csm.server.db.migrate.SVCVolIDChange;
import com.ibm.csm.server.db.schema.DatabaseManager;
import com.ibm.csm.server.log.DBCfgLog;
import com.ibm.csm.server.log.RMLog;
import com.ibm.db2.jcc.DB2SimpleDataSource;
import com.ibm.ess.api.client.zos.ZOSUtility;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.derby.jdbc.EmbeddedDataSource;

/**
 * This class encapsulates all connections to the database and provides a means
 * to obtain the database configuration information.
 */
public final class DBService
{
    /** This class name. */
    public static final String className = DBService.class.getName();

    /** The line separator */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    /**
     * Default name for the administrator row that is inserted when the embedded database is
     * prepared and db.init.user is not set.
     */
    private static final String CSM_FILE_REGISTRY_USER = "csmadmin";

    /** For storing the data source for creating DB connections. */
    private static DataSource dataSource = null;

    /** boolean to indicate if the datasource is for DB2. */
    private static boolean isDB2 = true;

    /** Just to store datasource type for easy retrieval */
    private static String datasourceType = null;

    /** Object used to lock datasourceType */
    private static final Object datasourceTypeLock = new Object();

    /**
     * isDB2 starts true and is only ever cleared, by getEmbeddedDatasource or by
     * overrideDatasource with a Derby source, so before the first setup it reports true even for
     * an embedded configuration.
     */
    public static boolean isDB2()
    {
        return isDB2;
    }

    /**
     * @return String containing the datasource type.
     */
    public static String getDataSourceType()
    {
        // Returns the product name and version, with major.minor added when the driver gives them;
        // product P, version V, major 3, minor 1 gives "P V(3.1)". The text is cached until
        // shutdown. The call that computes it also appends a line separator and any exceptions it
        // met, while later calls return the cached text alone.
        StringBuilder extraLogging = new StringBuilder(LINE_SEPARATOR);

        // Checked before the lock, so with no datasource this neither opens a connection nor
        // triggers setup.
        if (dataSource == null)
        {
            return "Undefined";
        }

        synchronized (datasourceTypeLock)
        {
            // if already set we can return it
            if (datasourceType != null)
            {
                return datasourceType;
            }

            Connection conn = null;
            try
            {
                // Runs while holding datasourceTypeLock, so shutdown, which clears the cache under
                // the same lock, waits for this query.
                conn = getConnectionFromDS();

                DatabaseMetaData metadata = conn.getMetaData();

                datasourceType = metadata.getDatabaseProductName();
                datasourceType = datasourceType + " " + metadata.getDatabaseProductVersion();
                try
                {
                    // Any Throwable from the version number calls leaves the name and version text
                    // as it is.
                    datasourceType = datasourceType + "(" + metadata.getDatabaseMajorVersion() + "." + metadata.getDatabaseMinorVersion() + ")";
                } catch (Throwable th)
                {
                }
            } catch (Throwable th)
            {
                // Failures are not thrown; they go into the returned text. Any partial text, or
                // Unknown, is cached, so later calls do not query again.
                extraLogging.append(th).append(LINE_SEPARATOR);
            } finally
            {
                if (conn != null)
                {
                    try
                    {
                        conn.close();
                    } catch (SQLException e)
                    {
                        extraLogging.append(e).append(LINE_SEPARATOR);
                    }
                }

                if (datasourceType == null)
                {
                    datasourceType = "Unknown";
                }
            }

            String result = datasourceType + extraLogging;

            return result;
        }
    }

    /**
     * This method will get the connection from the datasource.
     * 
     * @return Connection from the datasource
     * @throws SQLException
     */
    private static Connection getConnectionFromDS() throws SQLException
    {
        // Shared by every connection path: runs setup when no datasource exists, then opens a
        // connection. When dbConfigType is lwi it uses user tpcr with a null password.
        // dbConfigType keeps the value read by the last setup, even after setup persists embedded,
        // and keeps its initial value when the datasource came from overrideDatasource.
        if (dataSource == null)
        {
            try
            {
                dataSource = setup();
            } catch (CSMDBException e)
            {
                RMLog.log.exception(className, "getConnectionFromDS", e);
                // The CSMDBException is logged here and only a generic SQLException reaches the
                // caller.
                throw new SQLException("CSMDBException caught calling setup.");
            }
        }

        // setup can return null when getEmbeddedDatasource dropped its datasource after a schema
        // error.
        if (dataSource == null)
        {
            throw new SQLException("Data Source is null after calling setup");
        }

        if ("lwi".equalsIgnoreCase(dbConfigType))
        {
            return dataSource.getConnection("tpcr", null);
        } else
        {
            return dataSource.getConnection();
        }
    }

    /**
     * This method will return a database connection.
     * 
     * @return Connection The database connection.
     */
    public static synchronized Connection getConnection() throws SQLException
    {
        // Synchronized on the class, the same lock setup holds, so two callers of this method
        // cannot both find dataSource null and both build it.
        if (dataSource == null)
        {
            try
            {
                dataSource = setup();
            } catch (CSMDBException e)
            {
                RMLog.log.exception(className, "getConnectionFromDS", e);
                throw new SQLException("CSMDBException caught calling setup.");
            }
        }

        return getConnectionFromDS();
    }

    /**
     * isDatabaseReady will test to see if it can get a connection, this is needed when we are not sure if the db is running and needs to start up.
     * 
     * @return boolean True if a connection was able to be obtained from the datasource.
     * @throws CSMDBException
     */
    public static boolean isDatabaseReady() throws CSMDBException
    {
        // Opening a connection runs setup on first use, so this probe can create, upgrade or
        // migrate the database. An SQLException gives false with a trace entry, an Error is logged
        // and rethrown, and the probe connection is closed at once.
        String methodName = "isDatabaseReady";
        boolean isReady = false;
        Connection conn = null;
        try
        {
            conn = getConnectionFromDS();
            isReady = true;
        } catch (SQLException e)
        {
            RMLog.log.trace(className, methodName, e.getMessage());
        } catch (Error t)
        {
            RMLog.log.exception(className, methodName, t);
            throw t;
        } finally
        {
            // check for null connection object instead of dataSource being null
            if (conn != null)
            {
                try
                {
                    conn.close();
                } catch (SQLException e)
                {
                    RMLog.log.exception(className, methodName, e);
                }
            }
        }

        return isReady;
    }

    /**
     * @return boolean True if the the z property has been set to a valid z value.
     */
    private static boolean zOSPropertyChecked = false;
    private static boolean isZOS = false;

    /**
     * Reads db.os once and caches the answer for the process; only zos_db2_8 or zos, in any case,
     * count. setup makes its own z/OS check through ZOSUtility, not through this method.
     */
    public static boolean isZOS()
    {
        if (zOSPropertyChecked)
        {
            return isZOS;
        }
        String dbOS = CSMConfiguration.get("db.os", "");

        zOSPropertyChecked = true;

        if ("zos_db2_8".equalsIgnoreCase(dbOS) || "zos".equalsIgnoreCase(dbOS))
        {
            // configuration property is set
            isZOS = true;
        }

        return isZOS;
    }

    /**
     * Set from db.type on every setup run and read by getConnectionFromDS; the initial value
     * applies only until the first setup.
     */
    private static String dbConfigType = "embedded";

    /**
     * This method sets up the datasource.
     * This also can create or upgrade the database schema for CSM.
     */
    private static synchronized DataSource setup() throws SQLException, CSMDBException
    {
        // On the DB2 and JNDI paths the outcome depends on three settings. Off z/OS without
        // db.typeoverride, the data is migrated to Derby. Off z/OS with the override, DB2 is kept
        // and its schema upgraded. On z/OS, DB2 is kept as found unless db.zos.migrate is true,
        // which migrates. Every path that ends on a newly chosen embedded datasource persists
        // db.type=embedded.
        final String METHOD = "setup";
        RMLog.log.entry(className, METHOD);
        RMLog.log.debug(className, METHOD, "Detailed database configuration information availble in dbCfgTrace.log.");

        DataSource currentDS = null;
        boolean updateProps = false;

        // When true, an existing DB2 database off z/OS is kept instead of being migrated.
        boolean dbOverride = CSMConfiguration.get("db.typeoverride", "false").equalsIgnoreCase("true");
        if (dbOverride)
        {
            RMLog.log.trace(className, METHOD, "Keep existing DB2 database.");
        }

        boolean zOS = ZOSUtility.isOperatingSystemzOS();
        // db.zos.migrate only matters when running on z/OS.
        boolean zOStoDerby = zOS && CSMConfiguration.get("db.zos.migrate", "false").equalsIgnoreCase("true");
        if (zOStoDerby)
        {
            RMLog.log.trace(className, METHOD, "Migrate z/OS DB2 database to embedded database.");
        }

        dbConfigType = CSMConfiguration.get("db.type", "unknown");
        // cloudscape opens the same Derby datasource as embedded, but sets updateProps so that
        // db.type is rewritten.
        if (dbConfigType.equalsIgnoreCase("cloudscape"))
        {
            updateProps = true;

            RMLog.log.trace(className, METHOD, "Old embedded datasource.");
            currentDS = getEmbeddedDatasource();
        } else if (dbConfigType.equalsIgnoreCase("embedded"))
        {
            RMLog.log.trace(className, METHOD, "Existing embedded datasource.");

            // New embedded datasource property
            currentDS = getEmbeddedDatasource();
        } else if (dbConfigType.equalsIgnoreCase("DB2"))
        {
            RMLog.log.trace(className, METHOD, "Existing datasource is legacy from properties file.");

            // DB2 datasource property
            currentDS = createDB2DataSource("db.local");

            Connection db2Conn = null;
            try
            {
                // A connection is opened and closed first, so an unreachable DB2 server fails
                // setup with its own SQLException before any upgrade or migration.
                db2Conn = currentDS.getConnection();
            } catch (SQLException e)
            {
                RMLog.log.trace(className, METHOD, "SQLException caught trying to get a connection from DB2 datasource from properties file.");
                throw e;
            } finally
            {
                if (db2Conn != null)
                {
                    try
                    {
                        db2Conn.close();
                    } catch (SQLException sqle)
                    {
                    }
                }
            }

            // check for override
            if ((!zOStoDerby) && (zOS || dbOverride))
            {
                // On z/OS the DB2 schema is used as found; only other platforms run upgradeSchema.
                if (!zOS)
                {
                    try
                    {
                        // update schema on existing database connection
                        db2Conn = currentDS.getConnection();
                        DatabaseManager.upgradeSchema(db2Conn);
                    } catch (SQLException e)
                    {
                        RMLog.log.trace(className, METHOD, "SQLException caught trying to upgrade DB2 schema.");
                        throw e;
                    } finally
                    {
                        if (db2Conn != null)
                        {
                            try
                            {
                                db2Conn.close();
                            } catch (SQLException sqle)
                            {
                            }
                        }
                    }
                }
            } else
            {
                // migrate to Derby

                DataSource derbyDS = migrateToDerby(currentDS);
                // From here the process uses Derby, and updateProps records embedded in the
                // configuration.
                currentDS = derbyDS;
                updateProps = true;
            }
        } else
        {
            RMLog.log.trace(className, METHOD, "Checking if legacy datasource exists.");

            // look for JNDI DB2 datasource
            currentDS = getDataSource("db.local");
            // Null means the JNDI lookup threw NamingException; other lookup failures propagate
            // out of setup.
            if (currentDS != null)
            {
                Connection db2Conn = null;
                try
                {
                    // verify that the connection works
                    db2Conn = currentDS.getConnection();
                } catch (SQLException e)
                {
                    RMLog.log.trace(className, METHOD, "SQLException caught trying to get a connection from DB2 JNDI datasource.");
                    throw e;
                } finally
                {
                    if (db2Conn != null)
                    {
                        try
                        {
                            db2Conn.close();
                        } catch (SQLException sqle)
                        {
                        }
                    }
                }

                // Same keep, upgrade or migrate decision as the properties-based DB2 path above.
                if ((!zOStoDerby) && (zOS || dbOverride))
                {
                    if (!zOS)
                    {
                        try
                        {
                            // update the schema on the connection
                            db2Conn = currentDS.getConnection();
                            DatabaseManager.upgradeSchema(db2Conn);
                        } catch (SQLException e)
                        {
                            RMLog.log.trace(className, METHOD, "SQLException caught trying to upgrade DB2 schema.");
                            throw e;
                        } finally
                        {
                            if (db2Conn != null)
                            {
                                try
                                {
                                    db2Conn.close();
                                } catch (SQLException sqle)
                                {
                                }
                            }
                        }
                    }
                } else
                {
                    // migrate to derby
                    DataSource derbyDS = migrateToDerby(currentDS);
                    currentDS = derbyDS;
                    updateProps = true;
                }
                RMLog.log.trace(className, METHOD, "Successfully got datasource from JNDI.");
            } else
            {
                RMLog.log.trace(className, METHOD, "Creating embedded datasource.");

                // No JNDI source was bound, so a Derby database is opened or created at
                // db.cloudscape.location.
                currentDS = getEmbeddedDatasource();
                updateProps = true;
            }
        }

        if (updateProps)
        {
            // A failure to persist is only logged. The datasource is still used, and the next
            // process start makes this choice again from the unchanged db.type.
            try
            {
                // change the db type property to embedded
                CSMConfiguration.persist("db.type", "embedded");
            } catch (Throwable th)
            {
                RMLog.log.exception(className, METHOD, th);
            }
        }

        // Runs on every setup, including each rebuild after shutdown, against whichever datasource
        // was chosen.
        runDataMigration(currentDS);

        RMLog.log.exit(className, METHOD, CSMConfiguration.get("db.type"));
        return currentDS;
    }

    private static void runDataMigration(DataSource ds)
    {
        SVCVolIDChange change = new SVCVolIDChange();
        change.migrate(ds);
    }

    /**
     * Creates and populates the CSM Derby database.
     * 
     * @param existingDS data source to migrate to Derby database from
     * @return DataSource connected to the new Derby database
     * @throws DBSchemaException
     * @throws CSMDBException
     */
    private static DataSource migrateToDerby(DataSource existingDS) throws DBSchemaException, CSMDBException
    {
        // Prepares the Derby target through getEmbeddedDatasource(true), which creates it if
        // needed, upgrades its schema and adds the default users. It then hands both connections
        // to DataMigrator.copyData.
        final String methodName = "migrateToDerby";
        RMLog.log.entry(className, methodName);
        DBCfgLog.log.entry(className, methodName);

        // - Retrieve a datasource for a new Derby database
        DataSource derbyDS = getEmbeddedDatasource(true);

        // - Copy data from current to new database

        Connection targetDBConn = null;
        Connection currentDBConn = null;

        try
        {
            try
            {
                // Failing to connect to either side becomes NoDBConnectionException after logging.
                // The source step catches any Exception, the target step only SQLException. The
                // finally block closes whichever connections were opened.
                currentDBConn = existingDS.getConnection();
            } catch (Exception e)
            {
                DBCfgLog.log.exception(className, methodName, e);
                throw new NoDBConnectionException("SQLException caught trying to connect to old database.");
            }

            try
            {
                targetDBConn = derbyDS.getConnection();
            } catch (SQLException e)
            {
                DBCfgLog.log.exception(className, methodName, e);
                throw new NoDBConnectionException("SQLException caught trying to connect to new database.");
            }

            // - Copy the data from current tables to target tables
            DataMigrator.copyData(currentDBConn, targetDBConn);
        } finally
        {
            if (currentDBConn != null)
            {
                try
                {
                    currentDBConn.close();
                } catch (SQLException ex)
                {
                    DBCfgLog.log.exception(className, methodName, ex);
                }
            }

            if (targetDBConn != null)
            {
                try
                {
                    targetDBConn.close();
                } catch (SQLException ex)
                {
                    DBCfgLog.log.exception(className, methodName, ex);
                }
            }
        }

        DBCfgLog.log.exit(className, methodName);
        RMLog.log.exit(className, methodName);

        return derbyDS;
    }

    /**
     * Gets a Derby datasource. If a database already exists the datasource will be of the existing database. Otherwise, a new database is created, but
     * will not be populated.
     * 
     * @return DataSource connected to a Derby database.
     */
    private static DataSource getEmbeddedDatasource(boolean migrating)
    {
        // Opens the Derby database at db.cloudscape.location (default database/csmdb) in up to
        // three attempts, upgrading the schema and adding the default users on success. For
        // example, attempt 1 fails with XJ004, which sets the create flag; attempt 2 creates the
        // database, upgrades it and sets ready. The datasource is returned even if ready is still
        // false after three attempts.
        final String methodName = "getEmbeddedDatasource";
        RMLog.log.entry(className, methodName);

        final int maxTries = 3;
        // Cleared before any attempt, so isDB2 reads false even if every attempt fails.
        isDB2 = false;
        EmbeddedDataSource eds = new EmbeddedDataSource();
        String derbyDBPath = CSMConfiguration.get("db.cloudscape.location", "database/csmdb");
        eds.setDatabaseName(derbyDBPath);
        // upgrade=true is the Derby connection attribute that upgrades an older on-disk database
        // while it boots.
        eds.setConnectionAttributes("upgrade=true");

        RMLog.log.trace(className, methodName, "DB location: " + derbyDBPath);

        boolean isNew = false;

        boolean ready = false;
        int attempt = 0;// used so that the shutdown for an upgrade only happens on the first attempt
        Connection conn = null;

        // Ends at the first attempt that completes schema upgrade and user insertion, or after
        // three attempts.
        while (ready == false && attempt < maxTries)
        {
            // - Obtain a connection to the database.
            // - An upgrade will be performed upon getConnection
            //   - Database will be created if it does not exist.
            try
            {
                attempt++;

                conn = eds.getConnection();

                if (conn != null)
                {
                    try
                    {
                        // - Make sure the database schema is correct
                        DatabaseManager.upgradeSchema(conn);
                        addAdminUserToDatabse(conn);

                        // successfully got a datasource
                        ready = true;
                    } catch (DBSchemaException dbe)
                    {
                        if (dbe.getCause() instanceof SQLException)
                        {
                            SQLException sqle = (SQLException) dbe.getCause();
                            RMLog.log.trace(className, methodName, "Database had an sql exception upgrading schema: " + sqle.getMessage() + " cause of SQL State: " + sqle.getSQLState());

                            // The trace below treats XCL47 as a down-level database. The upgrade
                            // attribute is set again, and on the first attempt only, shutdown
                            // runs; it acts on the static dataSource field. The loop then retries.
                            if ("XCL47".equals(sqle.getSQLState()))
                            {
                                RMLog.log.trace(className, methodName, "The embedded database was down level, adding upgrade flag to connection...");
                                eds.setConnectionAttributes("upgrade=true");

                                if (attempt == 1)
                                {
                                    // only migrate once
                                    shutdown();
                                }
                            }

                        } else
                        {
                            RMLog.log.trace(className, methodName, " Set data source to null. There was an exception connecting!");
                            RMLog.log.exception(className, methodName, dbe);
                            // Any other schema failure drops the datasource; the remaining
                            // attempts hit a NullPointerException, caught below, and null is
                            // returned.
                            eds = null;
                        }
                    }
                } else
                {
                    RMLog.log.trace(className, methodName, "Null connection from datasource.");
                }
            } catch (NullPointerException npe)
            {
                RMLog.log.exception(className, methodName, npe);
            } catch (SQLException e)
            {
                if ("XJ004".equals(e.getSQLState()))
                {
                    isNew = true;
                    RMLog.log.trace(className, methodName, "The embedded database does not exist. Creating now...");
                    // The create flag takes effect on the next attempt.
                    eds.setCreateDatabase("create");
                } else// some other error
                {
                    RMLog.log.exception(className, methodName, e);
                }
            } finally
            {
                // The connection is only used to prepare the schema; each attempt closes it.
                if (conn != null)
                {
                    try
                    {
                        conn.close();
                    } catch (SQLException e)
                    {
                    }
                }
            }
        }// end retry loop

        RMLog.log.exit(className, methodName, Boolean.valueOf(ready));

        return eds;
    }

    private static DataSource getEmbeddedDatasource()
    {
        return getEmbeddedDatasource(false);
    }

    private static void addAdminUserToDatabse(Connection conn)
    {
        final String methodName = "insertUsers";
        DBCfgLog.log.entry(className, methodName);

        // Defaults to csmadmin, and that row is skipped only when the lookup yields null; the
        // trusted client row below is always attempted.
        String user = CSMConfiguration.get("db.init.user", CSM_FILE_REGISTRY_USER);

        // Add JDBC user principal, if set
        if (user != null)
        {
            addUserToDatabase(conn, new CSMPrincipal(user));
        }
        // The GUI's default connection signs on with the server's default certificate
        addUserToDatabase(conn, new CSMTrustedClientPrincipal("csmserverdefault"));

        DBCfgLog.log.exit(className, methodName);
    }

    private static void addUserToDatabase(Connection conn, CSMPrincipal principal)
    {
        // Inserts one administrator row with the principal's name and type and fixed values for
        // the other columns. A duplicate key, SQLState 23505, means the user already exists and is
        // traced. Any other insert failure passes with no log entry, while failures to prepare or
        // bind are logged.
        final String methodName = "addUserToDatabase";
        DBCfgLog.log.entry(className, methodName, String.valueOf(principal));

        String sql = "INSERT INTO REPMGR.CSMUSER VALUES(?, ?, 'com.ibm.csm.common.permission.AdministratorPermission', 'Administrator', '*', 0)";
        PreparedStatement ps = null;

        try
        {
            ps = conn.prepareStatement(sql);

            ps.setString(1, principal.getName());
            ps.setInt(2, principal.getType());
            DBCfgLog.log.trace(className, methodName, String.format("Inserting user '%s'.", principal.getName()));

            try
            {
                ps.executeUpdate();
            } catch (SQLException sqle1)
            {
                if (sqle1.getSQLState().equalsIgnoreCase("23505"))
                {
                    DBCfgLog.log.trace(className, methodName, "User '" + principal.getName() + "' already exists.");
                }
            }
        } catch (SQLException sqle)
        {
            DBCfgLog.log.trace(className, methodName, "Error while setting access control list.");
            DBCfgLog.log.exception(className, methodName, sqle);
        } finally
        {
            if (ps != null)
            {
                try
                {
                    ps.close();
                } catch (SQLException sqle1)
                {
                }
            }
        }

        DBCfgLog.log.exit(className, methodName);

        return;
    }

    /**
     * This method looks up the datasource in JNDI.
     * 
     * @return DataSource The datasource if it exists, otherwise null.
     * @param propertyPrefix string prefix of the property specifying which database to look up the datasource for. Valid values are "db.local" (local
     * database) "db.repository" (repository database).
     */
    private static synchronized DataSource getDataSource(String propertyPrefix)
    {
        DataSource ds = null;
        // The JNDI name comes from the prefix plus .datasource, defaulting to jdbc/CSMDS.
        String datasource = CSMConfiguration.get(propertyPrefix + ".datasource", "jdbc/CSMDS");
        try
        {
            Context cxt = new InitialContext();
            ds = (DataSource) cxt.lookup(datasource);
        } catch (NamingException ex)
        {
            // NamingException is thrown when the
            // datasource has not yet been created.
            // This is okay; a data source will be created if necessary.
            RMLog.log.trace(className, "getDataSource", "NamingException caught looking up the datasource. This can be expected if database has not been initialized yet.");
            return null;
        }

        return ds;
    }

    /**
     * Creates a DB2 datasource specified by the property prefix.
     * 
     * @param propertyPrefix "db.local" for local database, "db.repository" for repository database
     * @return DataSource DB2 SimpleDataSource
     */
    private static synchronized DataSource createDB2DataSource(String propertyPrefix)
    {
        // Builds an unconnected DB2 datasource from the prefix's servername, port, dbname,
        // username and password properties, defaulting to localhost, 50000 and CSM. The server is
        // first contacted when a caller asks for a connection.
        final int DEFAULT_PORT = 50000;
        final String DEFAULT_SERVER = "localhost";
        final String DEFAULT_DBNAME = "CSM";

        DataSource ds = null;

        String server = CSMConfiguration.get(propertyPrefix + ".servername", DEFAULT_SERVER);
        int port = CSMConfiguration.get(propertyPrefix + ".port", DEFAULT_PORT);
        String dbName = CSMConfiguration.get(propertyPrefix + ".dbname", DEFAULT_DBNAME);

        String user = CSMConfiguration.get(propertyPrefix + ".username");
        String pass = CSMConfiguration.get(propertyPrefix + ".password");

        DBCfgLog.log.trace(className, "createDB2DataSource(String)", new StringBuffer("Creating the datasource at ").append(server).toString());
        DB2SimpleDataSource db2ds = new DB2SimpleDataSource();

        // Driver type 4 connects straight to the server and port set below over the network.
        db2ds.setDriverType(4);
        db2ds.setDatabaseName(dbName);
        db2ds.setUser(user);
        db2ds.setPassword(pass);
        db2ds.setPortNumber(port);
        db2ds.setServerName(server);

        ds = db2ds;

        DBCfgLog.log.trace(className, "createDB2DataSource(String)", new StringBuffer("Datasource has been created for the server: ").append(server).toString());

        return ds;
    }

    /**
     * Forces the use of the supplied datasource.
     * 
     * @param ds The datasource to use.
     */
    public static void overrideDatasource(DataSource ds)
    {
        // Replaces the datasource without running setup, so no schema upgrade, migration or
        // db.type change happens. isDB2 is cleared for a Derby source and never set, and the
        // cached text from getDataSourceType is kept.
        dataSource = ds;
        if (ds instanceof EmbeddedDataSource)
        {
            isDB2 = false;
        }
    }

    /** Shuts down the database. If running DB2, nothing will happen. */
    public static void shutdown()
    {
        // Derby shuts one database down through a connection request with the shutdown attribute.
        // It reports success as SQLState 08006, so an exception is the expected result here.
        final String methodName = "shutdown";
        RMLog.log.entry(className, methodName);

        boolean shutdownSuccessful = false;
        if (dataSource instanceof EmbeddedDataSource)
        {
            RMLog.log.debug(className, methodName, "Going to shutdown Derby DB.");

            EmbeddedDataSource eds = (EmbeddedDataSource) dataSource;
            try
            {
                // - shutdown the database, a successful shutdown is reported as an exception

                eds.setShutdownDatabase("shutdown");
                Connection connection = eds.getConnection();

                if (connection != null)
                {
                    connection.close();
                }
            } catch (SQLException sqle)
            {
                // this error is expected
                RMLog.log.debug(className, methodName, sqle.getSQLState() + " : " + sqle.getMessage());
                if ("08006".equalsIgnoreCase(sqle.getSQLState()))
                {
                    shutdownSuccessful = true;
                }
            }
        } else
        {
            // Cannot shutdown a remote DB2 database
            // mark shutdownSuccessful=true so method can return to caller
            shutdownSuccessful = true;
        }

        // On success the datasource and the cached type are dropped under datasourceTypeLock, and
        // the next getConnection runs setup again. A non-Derby or absent source is simply dropped.
        // If Derby did not report 08006, the old datasource stays in use.
        if (shutdownSuccessful)
        {
            synchronized (datasourceTypeLock)
            {
                datasourceType = null;
                dataSource = null;
            }
            RMLog.log.debug(className, methodName, "Database shutdown successful.");
        } else
        {
            RMLog.log.debug(className, methodName, "Database shutdown failed.");
        }

        RMLog.log.exit(className, methodName);
    }

    /**
     * Backs up the Derby database into backupDir with the SYSCS_UTIL.SYSCS_BACKUP_DATABASE system
     * procedure. The isDB2 check runs before any connection is opened, so in a process where no
     * embedded datasource has been built yet, the call is refused even for a Derby setup. SQL
     * failures are logged and rethrown as RuntimeException.
     */
    public static void backupDB(String backupDir)
    {
        final String methodName = "backupDB";
        RMLog.log.entry(className, methodName);

        if (isDB2)
        {
            throw new UnsupportedOperationException("This function is only available when using Derby.");
        } else
        {
            String sqlstmt = "CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)";
            Connection conn = null;
            CallableStatement cs = null;
            try
            {

                // getConnection builds dataSource if needed before it is used as the lock below.
                conn = getConnection();

                cs = conn.prepareCall(sqlstmt);
                cs.setString(1, backupDir);

                RMLog.log.debug(className, methodName, "Going to back up the database to " + backupDir);
                // serialize simultaneous backups
                synchronized (dataSource)
                {
                    // Locking on the datasource serializes backups made through this method; other
                    // use of the database is not held up by this lock.
                    cs.execute();
                }
                RMLog.log.debug(className, methodName, "Derby backup complete!");

            } catch (SQLException sqle)
            {
                RMLog.log.exception(className, methodName, sqle);
                throw new RuntimeException("Derby backup to " + backupDir + " failed.", sqle);
            } finally
            {
                if (cs != null)
                {
                    try
                    {
                        cs.close();
                    } catch (SQLException sqle)
                    {
                        RMLog.log.exception(className, methodName, sqle);
                    }
                }

                if (conn != null)
                {
                    try
                    {
                        conn.close();
                    } catch (SQLException sqle)
                    {
                        RMLog.log.exception(className, methodName, sqle);
                    }
                }
            }
        }

        RMLog.log.exit(className, methodName);
    }
}
