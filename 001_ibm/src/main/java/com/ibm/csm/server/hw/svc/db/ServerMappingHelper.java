package com.ibm.csm.server.hw.svc.db;

import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.exception.DuplicateKeyException;
import com.ibm.csm.server.hw.db.SiteLocationHelper;
import com.ibm.csm.server.hw.svc.AuthType;
import com.ibm.csm.server.log.HWLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Database helper for the server location mapping and the cluster to server location mapping.
 */
public final class ServerMappingHelper extends SiteLocationHelper implements DBConstants {

    /**
     * @see com.ibm.csm.server.hw.db.SiteLocationHelper#getHardwareMappingTableName()
     */
    @Override
	final protected String getHardwareMappingTableName() {
    	// Gives "SVCHWL.LSSERVERLOCATIONMAPPING", the same table the statements below name
    	// directly.
    	return new StringBuffer("SVCHWL").append(".").append("LSSERVERLOCATIONMAPPING").toString();
    }

    /**
     * Doubles single quotes so the value can be embedded in a quoted SQL literal.
     * A null value is returned unchanged.
     */
    private static String escapeSql(String value) {
        // For example, O'Brien becomes O''Brien. This is applied to values concatenated into SQL
        // text; bound parameters do not go through it.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Helper method. Creates a server location mapping in the database.
     *
     * @param db Connection to the database.
     * @param serverLoc the location to create a mapping to.
     *
     * @return boolean false if the create was not successful, true otherwise.
     */
    public synchronized static boolean createServerLocation(DBCmdHandler db, ServerLocationMapping serverLoc) {
        try {
        	// The values below bind by position, so their order must follow this column list.
        	String insertSQL = "INSERT INTO SVCHWL.LSSERVERLOCATIONMAPPING (SERVERLOCATION, USERNAME, CLIUSERNAME, PASSWORD, AUTHTYPE, UNIQUENAME, NOTIFICATIONPORT, SITELOCATIONID, SVCTYPE) "
        		+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // The handler comes from the caller and is not closed here. AUTHTYPE is stored with
            // toString and read back with AuthType.valueOf, so the two forms must match.
            // getSVCType may store the default in place of "Unknown".
            db.update(insertSQL, new Object[] {
            		serverLoc.getServerLocation(),
            		serverLoc.getUsername(),
            		serverLoc.getCLIUsername(),
            		serverLoc.getPassword(),
            		serverLoc.getAuthType().toString(),
            		serverLoc.getUniqueName(),
            		new Integer(serverLoc.getNotificationPort()),
            		new Integer(serverLoc.getSiteLocationID()),
            		serverLoc.getSVCType()}, new int[]{3});
        } catch(CSMDBException ex) {
            // Database errors are logged and reported as false rather than thrown.
            HWLog.log.exception("ServerMappingHelper", "createServerLocation(ServerLocationMapping)", ex);

            return false;
        }

        return true;
    }

    /**
     * Helper method. Updates the server location mapping in the database.
     *
     * @param db Connection to the database.
     * @param serverLoc the location to update.
     *
     * @return boolean false if the update was not successful, true otherwise.
     */
    public synchronized static boolean updateServerLocation(DBCmdHandler db, ServerLocationMapping serverLoc) {
        try {
        	// The location is escaped into the text while the SET values are bound. Rows whose
        	// location differs only in letter case are all updated.
        	String updateSQL = new StringBuffer("UPDATE ").append("SVCHWL").append(".").append("LSSERVERLOCATIONMAPPING")
            .append(" SET USERNAME = ?, CLIUSERNAME = ?, PASSWORD = ?, AUTHTYPE = ?, UNIQUENAME = ?, NOTIFICATIONPORT = ?, SITELOCATIONID = ?, SVCTYPE = ? ")
            // The where clause is case insensitive
            .append(" WHERE lower(SERVERLOCATION) = lower('").append(escapeSql(serverLoc.getServerLocation())).append("')").toString();

            // A null string field is written as the text "null", not SQL NULL, and reads back as
            // that text. getAuthType never returns null, so AUTHTYPE always gets an enum name.
            db.update(updateSQL, new Object[]{
            		(serverLoc.getUsername() != null ? serverLoc.getUsername() : "null"),
            		(serverLoc.getCLIUsername() != null ? serverLoc.getCLIUsername() : "null"),
            		(serverLoc.getPassword() != null ? serverLoc.getPassword() : "null"),
            		(serverLoc.getAuthType() != null ? serverLoc.getAuthType().toString() : AuthType.UNKNOWN.toString()),
            		(serverLoc.getUniqueName() != null ? serverLoc.getUniqueName() : "null"),
            		new Integer(serverLoc.getNotificationPort()),
            		new Integer(serverLoc.getSiteLocationID()),
            		(serverLoc.getSVCType() != null ? serverLoc.getSVCType() : "null")
            }, new int[]{2});
        } catch(CSMDBException ex) {
            HWLog.log.exception("ServerMappingHelper", "updateServerLocation(ServerLocationMapping)", ex);

            return false;
        }

        return true;
    }

    /**
     * Helper method. Searches server location mapping database table with the
     * given param. Returns a list of {@link ServerLocationMapping} objects.
     *
     * @param whereClause The where clause for the sql query.
     *
     * @return List contains list of server location mappings.
     */
    synchronized private static List<ServerLocationMapping> getServerLocations(String whereClause) {
        // Errors are logged and swallowed, so the list holds only the rows read before a failure
        // and may be empty.
        List<ServerLocationMapping> serverLocations = new ArrayList<ServerLocationMapping>();
        // get list of server locations from location server mapping database table
        DBCmdHandler db = new DBCmdHandler();
        ResultSet rs = null;
        try {
        	// whereClause is inserted verbatim, so callers must escape any text in it. Rows come
        	// back ordered by SVCTYPE descending.
        	String query = new StringBuffer("SELECT * FROM ").append("SVCHWL").append(".").append("LSSERVERLOCATIONMAPPING").append(" ").append(whereClause).append(" ORDER BY SVCTYPE DESC").toString();
            rs = db.query(query);
            ServerLocationMapping slm;
            while (rs.next()) {
                String serverAddress = rs.getString("SERVERLOCATION");
                String userName = rs.getString("USERNAME");
                String cliUserName = rs.getString("CLIUSERNAME");
                String password = rs.getString("PASSWORD");
                // authType
                AuthType authType = AuthType.UNKNOWN;
                // valueOf throws on null or on a name that is no constant. Catching it here keeps
                // UNKNOWN for that row and lets the other rows load.
                try {
                    String authTypeString = rs.getString("AUTHTYPE");
                    HWLog.log.debug(ServerMappingHelper.class.getName(), "getServerLocations(String)", "AuthType from db = " + authTypeString);
                    authType = AuthType.valueOf(authTypeString);
                } catch(Exception e) {
                    HWLog.log.exception(ServerMappingHelper.class.getName(), "getServerLocations", e);
                }

                String uniqueName = rs.getString("UNIQUENAME");
                // Under JDBC, getInt gives 0 for an SQL NULL.
                int notificationPort = rs.getInt("NOTIFICATIONPORT");
                int siteLocationID = rs.getInt("SITELOCATIONID");
                String svcType = rs.getString("SVCTYPE");

                slm = new ServerLocationMapping(serverAddress, userName, cliUserName, password, authType, uniqueName, notificationPort, siteLocationID, svcType);

                serverLocations.add(slm);
            }

        }  catch (Exception ex) {
            HWLog.log.exception("ServerMappingHelper", "getServerLocations(String)", ex);  //$NON-NLS-1$
        } finally {
            // The result set is closed before the handler. Close failures are only logged, so the
            // rows already read are still returned.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    HWLog.log.exception("ServerMappingHelper", "getServerLocations(String)", ex);  //$NON-NLS-1$
                }
            }
            try {
                db.close();
            } catch (CSMDBException ex) {
                HWLog.log.exception("ServerMappingHelper", "getServerLocations(String)", ex);  //$NON-NLS-1$
            }
        }
        return serverLocations;
    }

    /**
     * Get all server locations stored in loc server mapping database table.
     * @return ArrayList of all server locations stored in server mapping table.
     *         An empty list may be returned if there is error querying the db.
     */
    synchronized public static Collection<ServerLocationMapping> getAllServerLocations() {
    	// An empty clause selects every row.
    	return getServerLocations("");
    }

    /**
     * Get all server locations that have the port as specified in their mapping.
     * @param notificationPort all mappings with same port
     * @return ArrayList of {@link ServerLocationMapping} objects.
     */
    synchronized public static List getServerLocWithNotificationPort(int notificationPort) {
    	// The port is an int, so it is appended without quotes or escaping.
    	return getServerLocations(new StringBuffer("WHERE NOTIFICATIONPORT = ").append(notificationPort).toString());
    }

    /**
     * Get a server location stored in this server mapping database table.
     * @param serverLocation The server location to retrieve the mapping for.
     * @return A server location that is stored in the server mapping db
     *         table, or null.
     */
    synchronized public static ServerLocationMapping getServerLocation(String serverLocation) {
        List serverLocations = getServerLocations(new StringBuffer("WHERE lower(SERVERLOCATION) = lower('").append(escapeSql(serverLocation)).append("')").toString());

        // Matching ignores case, so several rows can match. The first after the SVCTYPE DESC
        // ordering is returned.
        if(serverLocations.size() == 0) {
            return null;
        } else {
            return (ServerLocationMapping)serverLocations.get(0);
        }
    }

    /**
     * Remove a server location listed in this server mapping db table.
     * @param serverLocation The server location to remove from the db.
     * @return true if location was removed or if location did not exist
     *         in db, false if error occurred.
     */
    synchronized public static boolean removeServerLocation(String serverLocation) {
        DBCmdHandler db = new DBCmdHandler();

        try {
        	String deleteSQL = new StringBuffer("DELETE FROM ").append("SVCHWL").append(".").append("LSSERVERLOCATIONMAPPING")
            .append(" WHERE lower(SERVERLOCATION) = lower('").append(escapeSql(serverLocation)).append("')").toString();

            // Deleting zero rows is not an error, so a missing location still gives true.
            db.update(deleteSQL);
        } catch (Exception ex) {
            HWLog.log.exception("ServerMappingHelper", "removeServerLocation(String)", ex);  //$NON-NLS-1$
            return false;
        } finally {
            try {
                db.close();
            } catch (CSMDBException ex) {
                HWLog.log.exception("ServerMappingHelper", "removeServerLocation(String)", ex);  //$NON-NLS-1$

            }
        }
        return true;
    }

    synchronized public static boolean updateUniqueNameForLocation(String serverLocation, String uniqueName) {
        DBCmdHandler db = new DBCmdHandler();

        try {
            String updateSQL = new StringBuffer("UPDATE ").append("SVCHWL").append(".").append("LSSERVERLOCATIONMAPPING")
                .append(" SET UNIQUENAME = '").append(escapeSql(uniqueName)).append("'")
                .append(" WHERE lower(SERVERLOCATION) = lower('").append(escapeSql(serverLocation)).append("')").toString();

            db.update(updateSQL);
        } catch (Exception ex) {
            HWLog.log.exception("ServerMappingHelper", "updateUniqueNameForLocation(String,String)", ex);  //$NON-NLS-1$
            return false;
        } finally {
            try {
                db.close();
            } catch (CSMDBException ex) {
                HWLog.log.exception("ServerMappingHelper", "updateUniqueNameForLocation(String,String)", ex);  //$NON-NLS-1$
            }
        }

        return true;
    }

    /**
     * Get the list of cluster to server location mappings from the db table.
     * @param clusterName The name of the cluster to the associated locations with.
     * @return the list of server locations that have been associated with the given
     *         cluster.
     */
    synchronized public static List<ClusterServerMapping> getLocationFromClusterName(String clusterName) {
        // The cluster name is compared case-insensitively.
        return getClusterServerMappings(new StringBuffer("WHERE lower(CLUSTERNAME) = lower('").append(escapeSql(clusterName)).append("')").toString());
    }

    /**
     * Get the list of locations to cluster mappings for the given location.
     * @param serverLocation
     * @return a list of cluster that the manager communicates with at this server
     *         location.
     */
    synchronized public static List<ClusterServerMapping> getClustersFromServerLocation(String serverLocation) {
        // The location is compared case-insensitively, so every row whose location differs only in
        // case is returned.
        return getClusterServerMappings(new StringBuffer("WHERE lower(SERVERLOCATION) = lower('").append(escapeSql(serverLocation)).append("')").toString());
    }

    /**
     * Helper method to get the wheres clauses cluster to server locations from the database.
     * @param whereClause
     * @return the list of results.  If an error occurs when querying the db an empty list is
     *         returned.
     */
    synchronized private static List<ClusterServerMapping> getClusterServerMappings(String whereClause) {
        List<ClusterServerMapping> serverMappings = new ArrayList<ClusterServerMapping>();
        // get list of cluster to server location mappings from the cluster server mapping database table
        DBCmdHandler db = new DBCmdHandler();
        ResultSet rs = null;
        try {
            // There is no ORDER BY, so rows come in whatever order the database returns them.
            rs = db.query(new StringBuffer("SELECT * FROM ").append("SVCHWL").append(".").append("CLUSTERSERVERMAPPING").append(" ").append(whereClause).toString());
            ClusterServerMapping slm;
            while (rs.next()) {
                slm = new ClusterServerMapping(rs.getString("CLUSTERNAME"), rs.getString("SERVERLOCATION"));
                serverMappings.add(slm);
            }
        }  catch (Exception ex) {
            // On error, the mappings read so far are still returned after cleanup.
            HWLog.log.exception("ServerMappingHelper", "getClusterServerMappings(String)", ex);  //$NON-NLS-1$
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    HWLog.log.exception("ServerMappingHelper", "getClusterServerMappings(String)", ex);  //$NON-NLS-1$
                }
            }
            try {
                db.close();
            } catch (CSMDBException ex) {
                HWLog.log.exception("ServerMappingHelper", "getClusterServerMappings(String)", ex);  //$NON-NLS-1$
            }
        }
        return serverMappings;
    }

    /**
     * Removes all cluster to location mappings at the given location.
     * @param serverLocation the location to remove all mappings for.
     * @return true if all where removed / done, false if an error occured.
     */
    synchronized public static boolean removeAllClusterServerMappings(String serverLocation) {
        // A null location is rejected before escaping, since appending null would match the text
        // 'null'.
        if(serverLocation == null) return false;

        return _removeAllClusterServerMappings(new StringBuffer(" WHERE lower(SERVERLOCATION) = lower('").append(escapeSql(serverLocation)).append("')").toString());
    }

    /**
     * Private helper method to remove cluster to server location mappings from the database.
     * @param whereClause
     * @return true if all mappings where removed, false otherwise.
     */
    synchronized private static boolean _removeAllClusterServerMappings(String whereClause) {
        DBCmdHandler db = new DBCmdHandler();
        try {
            // whereClause is appended verbatim; an empty clause would delete every cluster
            // mapping.
            db.update(new StringBuffer("DELETE FROM ").append("SVCHWL").append(".").append("CLUSTERSERVERMAPPING").append(" ").append(whereClause).toString());
        } catch (CSMDBException ex) {
            HWLog.log.exception("ServerMappingHelper", "_removeAllClusterServerMappings(String)", ex);  //$NON-NLS-1$
            // The finally block still closes the handler before false is returned.
            return false;
        } finally {
            try {
                db.close();
            } catch (CSMDBException ex) {
                HWLog.log.exception("ServerMappingHelper", "_removeAllClusterServerMappings(String)", ex);  //$NON-NLS-1$
            }
        }
        return true;
    }

    /**
     * Adds a cluster to server location mapping.  If the cluster to server location
     * entry already exists, this method returns true.
     *
     * @param clusterName The name of the cluster.
     * @param serverLocation The name of the server location ip / resolvable hostname.
     *
     * @return true if the mapping was created or already exists, false otherwise.
     */
    synchronized public static boolean addClusterToLocation(String clusterName, String serverLocation) {
        DBCmdHandler db = new DBCmdHandler();

        try {
        	String insertSQL = new StringBuffer("INSERT INTO ").append("SVCHWL").append(".").append("CLUSTERSERVERMAPPING").append(" (CLUSTERNAME, SERVERLOCATION) VALUES (?, ?)").toString();
            // Both values are bound as parameters here, so they are not escaped.
            db.update(insertSQL, new Object[] {clusterName, serverLocation});
        } catch (CSMDBException ex) {
            // An existing row counts as success, so repeated adds return true and log nothing.
            if (ex instanceof DuplicateKeyException) {
                return true;
            } else {
                HWLog.log.exception("ServerMappingHelper", "addClusterToLocation(String,String)", ex);  //$NON-NLS-1$
                return false;
            }
        } finally {
            try {
                db.close();
            } catch (CSMDBException ex) {
                HWLog.log.exception("ServerMappingHelper", "addClusterToLocation(String,String)", ex);  //$NON-NLS-1$
            }
        }
        return true;
    }

    /**
     * Remove cluster to server location mapping from the db.
     *
     * @param clusterName cluster name to remove from mapping.
     * @param serverLocation server location to remove from mapping.
     * @return false if either argument is null or an error occurred, true otherwise.
     */
    synchronized public static boolean removeClusterFromLocation(String clusterName, String serverLocation) {
        // Either null rejects the call before any SQL is built.
        if( (serverLocation == null) || (clusterName == null) ) {
            return false;
        }

        // The location is matched case-insensitively, but the cluster name must match exactly.
        return _removeAllClusterServerMappings(new StringBuffer(" WHERE lower(SERVERLOCATION) = lower('").append(escapeSql(serverLocation)).append("') AND CLUSTERNAME = '").append(escapeSql(clusterName)).append("'").toString());
    }
}
