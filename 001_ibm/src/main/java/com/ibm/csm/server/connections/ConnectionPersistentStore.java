/*
 * Persists connection descriptors to the EC.CONNECTIONS table. Every query goes through _get,
 * which picks a concrete descriptor subclass from each row's stored class name and decrypts the
 * stored password. Every full-row write goes through values(), which flattens a descriptor into an
 * ordered array with the password encrypted. Each database method opens its own DBCmdHandler and
 * closes it in a finally block. build makes new IDs as MAX(ID)+1, computing the ID and inserting
 * the row while holding one static lock.
 */
package com.ibm.csm.server.connections;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.OpenSwapConnection;
import com.ibm.csm.common.connections.PasswordAuthentication;
import com.ibm.csm.common.connections.XIVConnection;
import com.ibm.csm.common.connections.ZOSIPConnectionDescriptor;
import com.ibm.csm.common.connections.ZOSNativeConnectionDescriptor;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.RBPK;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.schryption.Schryption;
import com.ibm.schryption.SchryptionException;

import java.net.InetSocketAddress;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * 
 * ConnectionPersistentStore is used for persisting connections to the database.  ConnectionPersistentStore deals
 * with ConnectionDescriptors and any sub classes.
 * 
 * 
 */

public class ConnectionPersistentStore
{

    /**
     * Held by build around both the MAX(ID) query and the INSERT, so two builds in this JVM cannot
     * both read the same maximum and insert the same ID.
     */
    private static Object ID_CALCULATION_LOCK = new Object();

    /**
     * @return a collection of connections that came from the database.
     * 
     * These are returned in Descriptor state.
     * 
     * @throws CSMDBException
     */
    public static Collection<ConnectionDescriptor> getAllConnections()
            throws CSMDBException
    {
        // Rows whose CONNECTIONTYPE matches none of the known descriptor classes are left out, so
        // the result can be shorter than the table.
        return _get("SELECT * FROM EC.CONNECTIONS");
    }

    /**
     * @return a collection of connections that are the matching type that came from the database.
     * 
     * These are returned in Descriptor state.
     * 
     * @throws CSMDBException
     */
    public static Collection<ConnectionDescriptor> getType(String type)
            throws CSMDBException
    {
        // The type is compared with the fully qualified class name written by values(), so callers
        // must pass a name such as OpenSwapConnection.class.getName().
        return _get("SELECT * FROM EC.CONNECTIONS WHERE CONNECTIONTYPE = '"
                + escapeLiteral(type) + "'");
    }

    /**
     * @return a connections whos ID is the incoming ID
     * 
     * @throws CSMDBException
     */
    public static ConnectionDescriptor get(int id) throws CSMDBException
    {
        // The ID is an int, so it goes into the SQL text directly, with no quoting.
        Collection<ConnectionDescriptor> results = _get("SELECT * FROM EC.CONNECTIONS WHERE ID = "
                + id);
        // With no matching row, or a row of unknown type that _get skipped, the collection is
        // empty and next() throws NoSuchElementException instead of returning null.
        return results.iterator().next();
    }

    /**
     * @return a connections that are the matching system id that came from the database.
     * 
     * These are returned in Descriptor state.
     * 
     * @throws CSMDBException
     */
    public static Collection<ConnectionDescriptor> getBySystemID(
            String systemID) throws CSMDBException
    {
        return _get("SELECT * FROM EC.CONNECTIONS WHERE SYSTEMID = '"
                + escapeLiteral(systemID) + "'");
    }

    /**
     * Doubles single quotes so the value can be placed inside an SQL string literal.
     */
    private static String escapeLiteral(String value)
    {
        // String.valueOf turns a null into the text "null"; for example, it's becomes it''s, which
        // the database reads back as one quote inside the literal.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Generic querying.
     * 
     * @param selection
     * @throws CSMDBException
     */
    private static Collection<ConnectionDescriptor> _get(String selection)
            throws CSMDBException
    {
        Collection<ConnectionDescriptor> descriptors = new ArrayList<ConnectionDescriptor>();

        ResultSet rs = null;
        // Closed in the finally block whether the loop ends normally or throws, after the
        // ResultSet has been fully read.
        DBCmdHandler db = new DBCmdHandler();
        try
        {
            rs = db.query(selection);

            while (rs.next())
            {
                int id = rs.getInt("ID");
                String hostName = rs.getString("HOSTNAME");
                int port = rs.getInt("PORT");
                String username = rs.getString("USERNAME");
                String encryptedPassword = rs.getString("PASSWORD");
                String displayName = rs.getString("DISPLAYNAME");
                String connectionType = rs.getString("CONNECTIONTYPE");
                String systemID = rs.getString("SYSTEMID");
                int nodeNumber = rs.getInt("NODE");
                int enabled = rs.getInt("ENABLED");
                String password;
                try
                {
                    // If decryption fails, the error is logged with host:port as its insert and
                    // the stored value itself is used as the password, so the row is still loaded.
                    password = unencryptString(encryptedPassword);
                }
                catch (SchryptionException ex)
                {
                    HWLog.log.message("ConnectionPersistentStore", "get", 
                            new CmdResult("IWNH1302E", new String[] { hostName + ":" + port }));
                    password = encryptedPassword;
                }
                // The descriptor is created before its fields are set because each subclass is
                // built with its no-argument constructor.
                ConnectionDescriptor desc = createSpecificType(connectionType);
                if (desc == null)
                {
                    Log.error("ConnectionPersistentStore", "get", "Skipping connection " + id
                            + " with unknown type " + connectionType);
                    continue;
                }
                desc.setID(id);
                // createUnresolved skips a DNS lookup, so loading rows does not depend on the host
                // being reachable now.
                desc
                        .setSocketAddress(InetSocketAddress.createUnresolved(
                                hostName, port));
                desc.setAuthentication(new PasswordAuthentication(username,
                        password.toCharArray()));
                desc.setDisplayName(displayName);
                desc.setSystemID(systemID);
                desc.setNode(nodeNumber);
                // Any positive value counts as enabled; 0 or a negative value counts as disabled.
                desc.setEnabled(enabled > 0);

                descriptors.add(desc);
            }
        }
        catch (SQLException sqle)
        {
            // Only SQLException is wrapped; a failure in a setter or in createSpecificType escapes
            // as it is, with the handler still closed by finally.
            throw new CSMDBException(sqle);
        }
        finally
        {
            db.close();
        }
        return descriptors;

    }

    /**
     * @param connectionType
     * @return the descriptor matching the stored class name, or null if unknown
     */
    private static ConnectionDescriptor createSpecificType(String connectionType)
    {
        // Matched by exact class name, so the mapping only works for the four classes checked here
        // and must be kept in step with getClass().getName() in values().
        if (OpenSwapConnection.class.getName().equals(connectionType))
        {
            return new OpenSwapConnection();
        }

        if (XIVConnection.class.getName().equals(connectionType))
        {
            return new XIVConnection();
        }

        if (ZOSIPConnectionDescriptor.class.getName().equals(connectionType))
        {
            return new ZOSIPConnectionDescriptor();
        }

        if (ZOSNativeConnectionDescriptor.class.getName().equals(
                connectionType))
        {
            return new ZOSNativeConnectionDescriptor();
        }

        return null;
    }

    /**
     * Remove a connection descriptor by its id.
     * 
     * @param id
     */
    public static void remove(int id) throws CSMDBException
    {
        DBCmdHandler db = new DBCmdHandler();

        try
        {
            // A row count other than 1 is only logged; the method still returns normally.
            int rows = db.update("DELETE FROM EC.CONNECTIONS WHERE ID = " + id);
            if(rows != 1)
            {
                Log.error("ConnectionPresistentStore", "remove", "Somehow we got out of sync with the DB. Rows = " + rows);
            }
        }
        finally
        {
            db.close();
        }
    }

    /**
     * Builds a connection descriptor into the database
     * 
     * @param descriptor
     */
    public static ConnectionDescriptor build(ConnectionDescriptor descriptor)
            throws CSMDBException
    {
        DBCmdHandler db = new DBCmdHandler();
        try
        {
            // Calculating the next id and inserting are locked together so that concurrent builds
            // do not get the same id.
            synchronized(ID_CALCULATION_LOCK)
            {
                // With an empty table the next ID is 1, since MAX(ID) is SQL NULL and getInt reads
                // it as 0.
                int id = calculateNextIDNumber(db);
                descriptor.setID(id);
                
                // values() reads the ID just set above, so setID must come first for the last
                // placeholder to get the new ID.
                Object[] values = values(descriptor);
                db
                        .update(
                                "INSERT INTO EC.CONNECTIONS  (HOSTNAME, PORT, USERNAME, PASSWORD, DISPLAYNAME, CONNECTIONTYPE, SYSTEMID, NODE, ENABLED, ID)  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ",
                                values, new int[] { 3 });
            }
        }
        finally
        {
            db.close();
        }
        return descriptor;
    }

    /**
     * Updates a connection descriptor in the database.
     * 
     * @param descriptor
     */
    public static ConnectionDescriptor update(ConnectionDescriptor descriptor)
            throws CSMDBException
    {       
        DBCmdHandler db = new DBCmdHandler();
        try
        {
            Object[] values = values(descriptor);

            // Uses the same values array as build; because ID is its last element, it binds to the
            // WHERE ID = ? placeholder.
            int rows = db
                    .update(
                            "UPDATE EC.CONNECTIONS  SET HOSTNAME = ?, PORT = ?, USERNAME = ?, PASSWORD = ?, DISPLAYNAME = ?, CONNECTIONTYPE = ?, SYSTEMID = ?, NODE = ?, ENABLED = ? WHERE ID = ?",
                            values, new int[] { 3 });
            if(rows != 1)
            {
                Log.error("ConnectionPresistentStore", "update", "Somehow we got out of sync with the DB. Rows = " + rows);
            }
        }
        finally
        {
            db.close();
        }
        return descriptor;
    }

    /**
     * Updates the user name and password for connection descriptors in the database.
     * 
     * @param systemID
     * @param newUserID
     * @param newPassword
     * @return the number of updated rows
     */
    public static int updateUserAndPassword(String systemID, String newUserID,
            String newPassword) throws CSMDBException
    {
        String sqlStr = "UPDATE EC.CONNECTIONS "
                + "SET USERNAME = ?, PASSWORD = ? WHERE SYSTEMID = ?";

        // Only the password is encrypted here; the user ID and system ID are stored as given, and
        // every row sharing the system ID is changed.
        Object[] values = new Object[] { newUserID,
                encryptString(newPassword), systemID };

        DBCmdHandler db = new DBCmdHandler();
        // Stays -1 if update throws, though the exception then leaves the method before the
        // return.
        int rows = -1;
        try
        {
            rows = db.update(sqlStr, values, new int[] { 1 });
        }
        finally
        {
            db.close();
        }

        return rows;
    }

    /**
     * Updates the enabled field.
     * 
     * @param descriptor
     * @param isEnabled
     * @return the number of updated rows
     * @throws CSMDBException
     */
    public static int updateEnabled(ConnectionDescriptor descriptor,
            boolean isEnabled) throws CSMDBException
    {
        String sqlStr = "UPDATE EC.CONNECTIONS SET ENABLED = ? WHERE ID = ?";

        // Booleans are stored as 1 or 0, matching the enabled > 0 test in _get.
        Object[] values = new Object[] { (isEnabled ? 1 : 0),
                descriptor.getID() };

        DBCmdHandler db = new DBCmdHandler();
        int rows = -1;
        try
        {
            rows = db.update(sqlStr, values);
        }
        finally
        {
            db.close();
        }

        return rows;
    }

    /**
     * Create common statement values.
     * 
     * @param descriptor
     */
    private static Object[] values(final ConnectionDescriptor descriptor)
    {
        // A descriptor without authentication is stored with an empty user name and an empty,
        // unencrypted password.
        String username = "";
        String password = "";
        if (descriptor.getAuthentication() != null)
        {
            username = descriptor.getAuthentication().getUserName();
            String unencrypted = new String(descriptor.getAuthentication().getPassword());
            password = encryptString(unencrypted);
        }
        String displayName = "";
        if (descriptor.getDisplayName() != null)
            displayName = descriptor.getDisplayName();
        String systemID = "";
        if (descriptor.getSystemID() != null)
            systemID = descriptor.getSystemID();

        // The element order must match the column order of both the INSERT and UPDATE statements,
        // with ID last.
        Object[] values = new Object[] {
                descriptor.getSocketAddress().getHostName(),
                descriptor.getSocketAddress().getPort(), username, password,
                displayName, descriptor.getClass().getName(),
                systemID, descriptor.getNode(),
                (descriptor.isEnabled() ? 1 : 0),
                descriptor.getID() };
        return values;
    }

    /**
     * select the list of connections, get the highest ID and return it+1
     */
    protected static int calculateNextIDNumber(DBCmdHandler db)
            throws CSMDBException
    {
        // Runs on the caller's handler, so in build it shares the connection with the INSERT that
        // follows.
        ResultSet rs = db.query("SELECT MAX(ID) from EC.CONNECTIONS");
        try
        {
            if (rs.next())
            {
                int value = rs.getInt(1);
                return (value + 1);
            }
        }
        catch (SQLException sqle)
        {
            throw new CSMDBException(sqle);
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch (SQLException e)
            {
                throw new CSMDBException(e);
            }
        }
        // Reached only if the MAX query returns no row at all, in which case build would store -1
        // as the ID.
        return -1;
    }

    private static String encryptString(String value)
    {
        // If encryption fails, the exception is logged and the plain value is returned, so callers
        // never see an encryption error.
        String convertedValue = value;
        try
        {
            Schryption sch = new Schryption(RBPK.rbpkStr);
            convertedValue = sch.encrypt(value);
        }
        catch (SchryptionException ex)
        {
            Log.exception("ConnectionPersistentStore", "encryptString", ex);
        }
        return convertedValue;
    }

    private static String unencryptString(String encrypted)
        throws SchryptionException
    {
        // Unlike encryptString, this lets SchryptionException reach the caller, which in _get
        // falls back to the stored text.
        Schryption sch = new Schryption(RBPK.rbpkStr);
        return sch.decrypt(encrypted);
    }
}
