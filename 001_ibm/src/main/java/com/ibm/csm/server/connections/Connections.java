/*
 * Keeps the live host connections in a map keyed by descriptor id, mirroring
 * ConnectionPersistentStore. add, update and remove write to the store first and touch the map
 * only after that succeeds, so a database failure returns an error result and leaves the running
 * connections as they were. startup must run before the service calls: it fills the map, adds the
 * native z/OS connection on z/OS, connects the enabled entries and only then starts the monitor,
 * which drives doConnect and doHeartbeat; shutdown stops the monitor before disconnecting
 * anything. Errors come back as results carrying a message key and inserts, and status changes
 * reach clients as ConnectionStatusEvents through EventService.
 */
package com.ibm.csm.server.connections;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionService;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.ConnectionStatusEvent;
import com.ibm.csm.common.connections.ConnectionStatusListener;
import com.ibm.csm.common.connections.OpenSwapConnection;
import com.ibm.csm.common.connections.ZOSConnectionDescriptor;
import com.ibm.csm.common.connections.ZOSIPConnectionDescriptor;
import com.ibm.csm.common.connections.ZOSNativeConnectionDescriptor;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.hw.ess.ZOSIPConnection;
import com.ibm.csm.server.hw.ess.ZOSNativeConnection;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.comm.AIXConnection;
import com.ibm.ess.api.client.zos.ZOSUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connection service for host systems: z/OS hosts over IP, the native z/OS connection when the
 * server runs on z/OS, and open HyperSwap (AIX) hosts. Connections are persisted through
 * ConnectionPersistentStore, (re)connected and heartbeated by a ConnectionMonitor, and report
 * their status changes as ConnectionStatusEvents.
 */
public class Connections implements ConnectionService
{
    /** No connection with the given id exists. */
    private static final String MSG_NOT_FOUND = "IWNR1960E";

    /** The connection could not be stored, changed or removed in the database. */
    private static final String MSG_DB_ERROR = "IWNR1961E";

    /** A connection to this address already exists. */
    private static final String MSG_DUPLICATE = "IWNR1962E";

    /** The connection type cannot be handled by this service. */
    private static final String MSG_UNSUPPORTED = "IWNR1963E";

    /** The connections by their descriptor id; the native z/OS connection has its own id too. */
    private final Map<Integer, Connection> connections = new ConcurrentHashMap<Integer, Connection>();

    /**
     * Maps each client listener to the adapter registered with EventService, so that
     * removeConnectionStatusListener can unregister that same adapter object.
     */
    private final Map<ConnectionStatusListener, InternalEventListener> listeners = new ConcurrentHashMap<ConnectionStatusListener, InternalEventListener>();

    /**
     * Built with this service; startup starts it and shutdown stops it.
     */
    private final ConnectionMonitor monitor = new ConnectionMonitor(this);

    /**
     * Loads the stored host connections, connects the enabled ones and starts the monitor.
     */
    public synchronized void startup()
    {
        final String METHOD = "startup";
        Log.entry(this, METHOD);
        try
        {
            // A descriptor of a kind createConnection does not handle yields null and is skipped,
            // so it never enters the map.
            for (ConnectionDescriptor desc : ConnectionPersistentStore.getAllConnections())
            {
                Connection conn = createConnection(desc);
                if (conn != null)
                {
                    connections.put(desc.getID(), conn);
                }
            }
        }
        catch (CSMDBException e)
        {
            // A database failure is only logged: connections loaded before it stay in the map, and
            // startup goes on with the native check and the connects.
            Log.exception(this, METHOD, e);
        }
        // Runs after the stored connections are in the map, so findNative sees a stored native
        // connection and no second one is built.
        checkForNativeZOSConnection();
        // Only enabled descriptors are connected; disabled ones stay in the map unconnected.
        for (Connection conn : getAllConnections())
        {
            if (conn.getDescriptor().isEnabled())
            {
                doConnect(conn);
            }
        }
        monitor.start();
        Log.exit(this, METHOD, connections.size());
    }

    /**
     * Stops the monitor and disconnects every connection.
     */
    public synchronized void shutdown()
    {
        monitor.stop();
        for (Connection conn : getAllConnections())
        {
            conn.disconnect(false);
            conn.shutdown();
        }
        // Emptying the map makes every later lookup answer not found until startup runs again.
        connections.clear();
    }

    /**
     * When the server runs on z/OS, makes sure the native z/OS connection exists and is started.
     */
    public synchronized void checkForNativeZOSConnection()
    {
        // Off z/OS, or when a native connection is already present, nothing happens, so repeated
        // calls under this lock leave at most one native connection.
        if (!ZOSUtility.isOperatingSystemzOS() || findNative() != null)
        {
            return;
        }
        try
        {
            // build stores a fresh native descriptor, and the descriptor it returns supplies the
            // map key.
            ConnectionDescriptor desc = ConnectionPersistentStore.build(new ZOSNativeConnectionDescriptor());
            Connection conn = createConnection(desc);
            connections.put(desc.getID(), conn);
            // The native connection is connected here without looking at its enabled flag.
            doConnect(conn);
        }
        catch (CSMDBException e)
        {
            Log.exception(this, "checkForNativeZOSConnection", e);
        }
    }

    /**
     * @return every host connection of the service
     */
    public Collection<Connection> getAllConnections()
    {
        // Returns a snapshot copy, so callers can iterate while connections are added or removed,
        // and changing the list leaves the map alone.
        return new ArrayList<Connection>(connections.values());
    }

    /**
     * Connects and records the outcome in the connection's status.
     */
    public void doConnect(Connection c)
    {
        try
        {
            // A failed connect does not propagate; the connection is marked Disconnected with the
            // cause, so startup, add and update carry on.
            c.connect();
        }
        catch (ConnectionException e)
        {
            Log.exception(this, "doConnect", e);
            c.setStatus(ConnectionStatus.Disconnected, e);
        }
    }

    /**
     * Sends a heartbeat; a connection whose heartbeat fails is disconnected, so that the monitor
     * connects it again. A false answer only says that the connection sent none (the z/OS
     * connections watch their sockets themselves).
     */
    public void doHeartbeat(Connection c)
    {
        try
        {
            c.heartbeat();
        }
        catch (ConnectionException e)
        {
            Log.exception(this, "doHeartbeat", e);
            // Disconnects first, so the status recorded last is Disconnected with the heartbeat
            // failure as its cause.
            c.disconnect(false);
            c.setStatus(ConnectionStatus.Disconnected, e);
        }
    }

    @Override
    public ConnectionResult add(ConnectionDescriptor descriptor) throws CSMException
    {
        // A duplicate needs the same descriptor class, an existing socket address and an equal
        // hostname representation; for example, a second z/OS IP descriptor naming the same host
        // returns MSG_DUPLICATE with nothing stored, while the same host under another descriptor
        // class is accepted.
        for (Connection conn : getAllConnections())
        {
            ConnectionDescriptor existing = conn.getDescriptor();
            if (existing.getClass() == descriptor.getClass() && existing.getSocketAddress() != null
                    && existing.getConnectionHostnameRepresentation().equals(descriptor.getConnectionHostnameRepresentation()))
            {
                return new ConnectionResult(MSG_DUPLICATE, new String[] { toString(descriptor) });
            }
        }
        // Unsupported kinds are rejected before anything is stored, so createConnection below
        // never returns null here.
        if (!isHostConnection(descriptor))
        {
            return new ConnectionResult(MSG_UNSUPPORTED, new String[] { toString(descriptor) });
        }
        ConnectionDescriptor stored;
        try
        {
            // If storing fails, nothing is added to the map and no hardware mapping is made.
            stored = ConnectionPersistentStore.build(descriptor);
        }
        catch (CSMDBException e)
        {
            Log.exception(this, "add", e);
            return new ConnectionResult(MSG_DB_ERROR, new String[] { toString(descriptor) });
        }
        Connection conn = createConnection(stored);
        connections.put(stored.getID(), conn);
        if (stored instanceof ZOSIPConnectionDescriptor)
        {
            // the storage systems reached through the host are kept under its location
            CSM.getEssHwMgr().addHardwareMapping(new String[] { Integer.toString(stored.getID()), null, null,
                    conn.getHardwareLocation() });
        }
        // A disabled connection is still kept and returned, just not connected.
        if (stored.isEnabled())
        {
            doConnect(conn);
        }
        // The result reflects the state after the connect attempt, so a failed connect shows up as
        // a Disconnected status rather than as an error key.
        return conn.getConnectionInfo();
    }

    @Override
    public ConnectionResult get(ConnectionDescriptor descriptor) throws CSMException
    {
        Connection conn = find(descriptor);
        if (conn == null)
        {
            // The not-found result carries the id from the request descriptor.
            return new ConnectionResult(MSG_NOT_FOUND, new String[] { Integer.toString(descriptor.getID()) });
        }
        return conn.getConnectionInfo();
    }

    @Override
    public Collection<ConnectionResult> getAll(Class<? extends ConnectionDescriptor> connectionType) throws CSMException
    {
        List<ConnectionResult> results = new ArrayList<ConnectionResult>();
        for (Connection conn : getAllConnections())
        {
            // A null type matches every connection; isInstance also lets subclasses of the given
            // type match.
            if (connectionType == null || connectionType.isInstance(conn.getDescriptor()))
            {
                results.add(conn.getConnectionInfo());
            }
        }
        return results;
    }

    @Override
    public Collection<ConnectionResult> getAll() throws CSMException
    {
        return getAll(null);
    }

    @Override
    public ConnectionResult remove(ConnectionDescriptor descriptor) throws CSMException
    {
        Connection conn = find(descriptor);
        if (conn == null)
        {
            return new ConnectionResult(MSG_NOT_FOUND, new String[] { Integer.toString(descriptor.getID()) });
        }
        ConnectionDescriptor stored = conn.getDescriptor();
        try
        {
            // If the database removal fails, the connection stays in the map and keeps running.
            ConnectionPersistentStore.remove(stored.getID());
        }
        catch (CSMDBException e)
        {
            Log.exception(this, "remove", e);
            return new ConnectionResult(MSG_DB_ERROR, new String[] { toString(stored) });
        }
        // Taken out of the map before it is torn down, so lookups no longer find it while it shuts
        // down.
        connections.remove(stored.getID());
        conn.removeStorageFromConnection();
        conn.disconnect(true);
        conn.shutdown();
        // The final Disconnected status is set on the descriptor and posted here, so listeners
        // learn of the removal.
        stored.setConnectionStatus(ConnectionStatus.Disconnected);
        EventService.postEvent(new ConnectionStatusEvent(new ConnectionResult(stored)));
        return new ConnectionResult(stored);
    }

    @Override
    public ConnectionResult update(ConnectionDescriptor descriptor) throws CSMException
    {
        Connection conn = find(descriptor);
        if (conn == null)
        {
            return new ConnectionResult(MSG_NOT_FOUND, new String[] { Integer.toString(descriptor.getID()) });
        }
        try
        {
            // The incoming descriptor is stored as given and becomes the connection's descriptor
            // below.
            ConnectionPersistentStore.update(descriptor);
        }
        catch (CSMDBException e)
        {
            Log.exception(this, "update", e);
            return new ConnectionResult(MSG_DB_ERROR, new String[] { toString(descriptor) });
        }
        // Disconnects while the old descriptor is still in place; the argument is true only when
        // the update disables the connection.
        conn.disconnect(!descriptor.isEnabled());
        conn.setDescriptor(descriptor);
        if (descriptor.isEnabled())
        {
            doConnect(conn);
        }
        else
        {
            // A disabled connection is marked Inactive with no cause, unlike a failed connect,
            // which gives Disconnected.
            conn.setStatus(ConnectionStatus.Inactive, null);
        }
        return conn.getConnectionInfo();
    }

    @Override
    public ConnectionResult removeSession(ConnectionDescriptor descriptor, String session) throws CSMException
    {
        Connection conn = find(descriptor);
        if (conn == null)
        {
            return new ConnectionResult(MSG_NOT_FOUND, new String[] { Integer.toString(descriptor.getID()) });
        }
        try
        {
            // A failure becomes a result with the command result's key and inserts, plus the
            // connection's descriptor.
            conn.removeSession(session);
        }
        catch (ConnectionException e)
        {
            Log.exception(this, "removeSession", e);
            ConnectionResult result = new ConnectionResult(e.getCmdResult().getMsgKey(), e.getCmdResult().getInserts());
            result.setConnection(conn.getDescriptor());
            return result;
        }
        ConnectionResult result = conn.getConnectionInfo();
        // Flagged as a session-only change, and posted through the connection itself.
        result.setIsAssociatedSessionChangeOnly(true);
        conn.postEvent(true, new ConnectionStatusEvent(result));
        return result;
    }

    /**
     * A session can be removed from a host only while the connection to it is up and the host
     * knows the session.
     */
    @Override
    public CheckCmdResult checkRemoveSession(ConnectionDescriptor descriptor, String session) throws CSMException
    {
        Connection conn = find(descriptor);
        if (conn == null)
        {
            return new CheckCmdResult(MSG_NOT_FOUND, new String[] { Integer.toString(descriptor.getID()) });
        }
        try
        {
            // getSessions is only asked when the connection is up; a failure while listing
            // sessions returns its own key.
            if (!conn.isConnected() || !conn.getSessions().contains(session))
            {
                return new CheckCmdResult(MSG_NOT_FOUND, new String[] { session, toString(conn.getDescriptor()) });
            }
        }
        catch (ConnectionException e)
        {
            return new CheckCmdResult(e.getCmdResult().getMsgKey(), e.getCmdResult().getInserts());
        }
        // A result without a message key is the passing outcome.
        return new CheckCmdResult();
    }

    @Override
    public void addConnectionStatusListener(final ConnectionStatusListener listener) throws CSMException
    {
        InternalEventListener adapter = new InternalEventListener()
        {
            @Override
            public void event(CSMEvent event)
            {
                // The cast holds because the adapter is registered only for ConnectionStatusEvent.
                listener.connectionStatusEvent((ConnectionStatusEvent) event);
            }
        };
        // Only the first add of a listener registers an adapter; a repeated add keeps the first
        // one and registers nothing.
        if (listeners.putIfAbsent(listener, adapter) == null)
        {
            EventService.register(ConnectionStatusEvent.class, null, adapter);
        }
    }

    @Override
    public void removeConnectionStatusListener(ConnectionStatusListener listener) throws CSMException
    {
        InternalEventListener adapter = listeners.remove(listener);
        if (adapter != null)
        {
            // An unknown listener is ignored.
            EventService.unregister(ConnectionStatusEvent.class, null, adapter);
        }
    }

    /**
     * @return a result whose associated sessions list the z/OS systems and sysplexes that the z/OS
     *         connections reach
     */
    @Override
    public ConnectionResult getAllZosIdentifiers() throws CSMException
    {
        List<String> ids = new ArrayList<String>();
        for (Connection conn : getAllConnections())
        {
            if (conn.getDescriptor() instanceof ZOSConnectionDescriptor)
            {
                ZOSConnectionDescriptor zos = (ZOSConnectionDescriptor) conn.getDescriptor();
                // Uses the sysplex name when the association is a sysplex, otherwise the system
                // name; nulls are skipped and repeats dropped, so two connections to one sysplex
                // give one entry, in first-seen order.
                String id = zos.isZOSAssociationASysplex() ? zos.getSysplexName() : zos.getSystemName();
                if (id != null && !ids.contains(id))
                {
                    ids.add(id);
                }
            }
        }
        ConnectionResult result = new ConnectionResult();
        // The ids travel in the associated-sessions field of a result that has no message key.
        result.setAssociatedSessions(ids);
        return result;
    }

    /**
     * A native z/OS descriptor finds the native connection; any other descriptor is found by id.
     */
    private Connection find(ConnectionDescriptor descriptor)
    {
        // A native descriptor with a negative id is matched by type rather than by id; with a
        // non-negative id it is looked up like any other.
        if (descriptor instanceof ZOSNativeConnectionDescriptor && descriptor.getID() < 0)
        {
            return findNative();
        }
        return connections.get(descriptor.getID());
    }

    private Connection findNative()
    {
        // Returns the first native connection found; checkForNativeZOSConnection keeps at most one
        // in the map.
        for (Connection conn : getAllConnections())
        {
            if (conn.getDescriptor() instanceof ZOSNativeConnectionDescriptor)
            {
                return conn;
            }
        }
        return null;
    }

    /**
     * @return true for the kinds of host this service connects to; storage connections such as
     *         XIV are kept by their hardware layer
     */
    private static boolean isHostConnection(ConnectionDescriptor desc)
    {
        // Must accept the same kinds that createConnection builds, because add relies on this
        // check to keep null out of the map.
        return desc instanceof ZOSIPConnectionDescriptor || desc instanceof ZOSNativeConnectionDescriptor
                || desc instanceof OpenSwapConnection;
    }

    /**
     * @return the connection that serves the descriptor's kind of host, or null for a kind this
     *         service does not handle
     */
    private static Connection createConnection(ConnectionDescriptor desc)
    {
        // Each host kind maps to one connection class; the order of checks decides when a
        // descriptor matches more than one type.
        if (desc instanceof ZOSIPConnectionDescriptor)
        {
            return new ZOSIPConnection(desc);
        }
        if (desc instanceof ZOSNativeConnectionDescriptor)
        {
            return new ZOSNativeConnection(desc);
        }
        if (desc instanceof OpenSwapConnection)
        {
            return new AIXConnection(desc);
        }
        return null;
    }

    /**
     * @return the name that shows the connection in messages
     */
    public static String toString(ConnectionDescriptor descriptor)
    {
        // Every kind of connection is named through getNameAsStorageConnection.
        return descriptor.getNameAsStorageConnection();
    }

    /**
     * @return the names of the connections, separated by commas
     */
    public static String toString(Collection<ConnectionDescriptor> descriptors)
    {
        StringBuilder buf = new StringBuilder();
        // For example, descriptors named A and B give "A, B"; an empty collection gives an empty
        // string.
        for (Iterator<ConnectionDescriptor> it = descriptors.iterator(); it.hasNext();)
        {
            buf.append(toString(it.next()));
            if (it.hasNext())
            {
                buf.append(", ");
            }
        }
        return buf.toString();
    }
}
