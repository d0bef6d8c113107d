/*
 * Keeps one z/OS host connection over IP by owning a ZOSSocketConnectionMonitor built from the
 * descriptor's address, port, user name and password. connect() creates the monitor if needed,
 * starts it at most once, waits up to MAX_WAIT_TIME for it to connect and then fills in sysplex
 * and system names. The alias manager's entry for the socket address takes precedence over the
 * names the monitor reports. The class passes itself to the monitor twice, as both
 * ConnectionStatusListener and IStandbyHelper, so later state changes arrive through
 * connectionStatusChanged, which maps each reason to a status and an optional ConnectionException.
 * connectionMutex guards the monitor and descriptor, and disconnect clears both the monitor and
 * its start flag so a later connect builds a fresh one.
 */
package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.ZOSIPConnectionDescriptor;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.connections.ConnectionEventListener;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.openswap.comm.Packet;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.zos.ZOSConnectionAliasManager;
import com.ibm.csm.server.session.zos.ZOSHostIdentifier;
import com.ibm.ess.api.client.zos.ip.ConnectionErrorReason;
import com.ibm.ess.api.client.zos.ip.ConnectionStatusListener;
import com.ibm.ess.api.client.zos.ip.IStandbyHelper;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.client.zos.ip.ZOSSocketConnectionMonitor;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Concrete subclass for IP connections Z/OS.
 */
public class ZOSIPConnection extends ZOSConnection implements ConnectionStatusListener, IStandbyHelper {

    /**
     * The maximum time in milliseconds that the connect logic will wait for the connection to go Connected.
     */
    private final static long MAX_WAIT_TIME = CSMConfiguration.get(ZOSIPConnection.class.getName()+".MAX_WAIT_TIME", 15000L);

    /**
     * Synchronization object
     */
    private final Object connectionMutex = new Object();

    /**
     * The monitor of the socket connection to this host
     */
    private ZOSSocketConnectionMonitor connectionMonitor;

    /**
     * Guards as single start of the connectionMonitor.
     */
    private AtomicBoolean isConnectionMonitorActive = new AtomicBoolean(false);

    /**
     * Constructs the connection interface.
     *
     * @param descriptor The connection descriptor.
     */
    public ZOSIPConnection(ConnectionDescriptor descriptor) {
        super(descriptor);
    }

    /**
     * @see com.ibm.csm.server.connections.Connection#addEventListener(com.ibm.csm.server.connections.ConnectionEventListener)
     */
    @Override
    public void addEventListener(ConnectionEventListener listener) {
        // ignored
    }

    /**
     * Attempts to connect to the remote endpoint.
     *
     * @throws ConnectionException An error occurred attempting to connect.
     */
    @Override
    public void connect() throws ConnectionException {
        final String METHOD = "connect";
        // Holds the exception built on failure so it can be recorded with the status and then
        // thrown.
        ConnectionException ce = null;

        // The whole connect runs under connectionMutex, so it is serialized with disconnect,
        // setDescriptor, buildConnectionException and the logging step of connectionStatusChanged.
        synchronized (connectionMutex) {
            ConnectionDescriptor descriptor = getDescriptor();

            // The monitor is created once and reused until disconnect sets it to null; the
            // password char array is turned into a String because the monitor constructor takes
            // one.
            if (connectionMonitor == null) {
                String password = new String(descriptor.getAuthentication().getPassword());
                String address = descriptor.getSocketAddress().getHostName();
                connectionMonitor = new ZOSSocketConnectionMonitor(
                        address, descriptor.getSocketAddress().getPort(), descriptor.getAuthentication().getUserName(), password,
                        Integer.toString(descriptor.getID()), this, this,
                        ZOSHostIdentifier.NON_SYSPLEX_NAME, ZOSHyperswapManager.getInstance());
            }

            // connect does nothing unless the status is Disconnected, so calls made while
            // Connecting, Connected, Degraded or Inactive return at once. Setting Connecting first
            // makes a caller that gets the mutex next skip this block.
            if (getDescriptor().getConnectionStatus() == ConnectionStatus.Disconnected) {
                setStatus(ConnectionStatus.Connecting, null);
                // The flag stays true until disconnect resets it, so repeated connect calls after
                // a failed wait do not start the same monitor again.
                if (isConnectionMonitorActive.compareAndSet(false, true)) {
                    // many threads can enter this logic but, we only want to ever start one ConnectionMonitor
                    connectionMonitor.start();
                }
                try {
                    Log.info(this, METHOD, "ZOS IP Connection start....." + getHardwareLocation());
                    // Blocks for up to MAX_WAIT_TIME ms (15000 unless the configuration property
                    // named after this class plus ".MAX_WAIT_TIME" says otherwise) while still
                    // holding connectionMutex. Any monitor callback that reaches the synchronized
                    // logging in connectionStatusChanged waits until this returns.
                    connectionMonitor.waitUntilConnected(MAX_WAIT_TIME);
                    if (!connectionMonitor.isConnected()) {
                        Log.info(this, METHOD, "ZOS IP Connection waited but did not connect....." + getHardwareLocation());
                        // The monitor's last reason decides the outcome. For example CONNECTING
                        // gives status Connecting and no exception, so connect returns normally
                        // without being connected. AUTHENTICATION_ERROR gives Disconnected plus
                        // IWNR7038E, which is thrown.
                        ConnectionErrorReason reason = connectionMonitor.getReason();
                        ce = buildConnectionException(reason);
                        ConnectionStatus status = convertConnectionErrorReason(reason);
                        setStatus(status, ce);
                        if (ce != null) {
                            throw ce;
                        }
                    } else {
                        // Names and the Connected status are set here only for a
                        // ZOSIPConnectionDescriptor; for other descriptor types the status stays
                        // Connecting until connectionStatusChanged reports a change.
                        if (descriptor instanceof ZOSIPConnectionDescriptor) {
                            ZOSIPConnectionDescriptor zosDescriptor = (ZOSIPConnectionDescriptor) descriptor;
                            ZOSHostIdentifier identifier = ZOSConnectionAliasManager
                                    .getZOSHostIdentifierFromSystemNameAndSysplexName(descriptor.getSocketAddress());
                            // A null identifier means the alias manager has no entry for this
                            // address, so the names the monitor learned from the host are used
                            // instead.
                            if (identifier == null) {
                                zosDescriptor.setSysplexName(connectionMonitor.getSysplexName());
                                zosDescriptor.setSystemName(connectionMonitor.getSystemName());
                                RMLog.log.debug(this, METHOD, "sysplexName = " + connectionMonitor.getSysplexName()
                                        + ", systemName = " + connectionMonitor.getSystemName());
                            } else {
                                RMLog.log.debug(this, METHOD, "Using property file.  sysplexName = " + identifier.getSysplexName()
                                        + ", systemName = " + identifier.getSystemName());
                                zosDescriptor.setSysplexName(identifier.getSysplexName());
                                zosDescriptor.setSystemName(identifier.getSystemName());
                            }
                            setStatus(ConnectionStatus.Connected, null);
                        }
                    }
                } catch (InterruptedException ie) {
                    Log.exception(this, METHOD, ie);
                    // An interrupted wait is reported as IWNR7006E, and the status returns to
                    // Disconnected so a later connect can try again.
                    ce = new ConnectionException(getDescriptor(), "IWNR7006E", ie);
                    setStatus(ConnectionStatus.Disconnected, ce);
                    throw ce;
                }
            }
        }
    }

    /**
     * Disconnects an existing connection.
     */
    @Override
    public void disconnect(boolean wasDisabled) {
        ZOSID zosid = null;
        synchronized (connectionMutex) {
            // The ZOSID is built inside the lock because setDescriptor can swap the descriptor
            // under the same mutex.
            zosid = new ZOSID(Integer.toString(getDescriptor().getID()));

            // Shutting down the monitor, clearing it and resetting the start flag together let the
            // next connect create and start a new monitor.
            if (connectionMonitor != null) {
                connectionMonitor.shutdown();
                connectionMonitor = null;
                isConnectionMonitorActive.set(false);
            }
            // A disabled connection becomes Inactive rather than Disconnected, and connect() only
            // acts on Disconnected, so it will not reconnect an Inactive connection.
            if (wasDisabled) {
                setStatus(ConnectionStatus.Inactive, null);
            } else {
                setStatus(ConnectionStatus.Disconnected, null);
            }
        }
        // The hyperswap handler for this host is shut down after the mutex is released, using the
        // ID captured inside it.
        ZOSHyperswapManager.getInstance().shutdownHyperSwapHandler(zosid);
    }

    /**
     * Retrieves information about the connection.
     *
     * @return The connection state.
     */
    @Override
    public ConnectionResult getConnectionInfo() {
        final String METHOD = "getConnectionInfo";
        ConnectionDescriptor descriptor = getDescriptor();
        ConnectionResult cr = new ConnectionResult(descriptor);
        // Refreshes the names with the same precedence as connect. When there is no alias entry
        // and no monitor, the descriptor keeps whatever names it already had.
        if (descriptor instanceof ZOSIPConnectionDescriptor) {
            ZOSIPConnectionDescriptor zosDescriptor = (ZOSIPConnectionDescriptor) descriptor;
            ZOSHostIdentifier identifier = ZOSConnectionAliasManager.getZOSHostIdentifierFromSystemNameAndSysplexName(descriptor.getSocketAddress());
            if (identifier == null) {
                if (connectionMonitor != null) {
                    zosDescriptor.setSysplexName(connectionMonitor.getSysplexName());
                    zosDescriptor.setSystemName(connectionMonitor.getSystemName());
                    RMLog.log.debug(this, METHOD, "sysplexName = " + connectionMonitor.getSysplexName()
                            + ", systemName = " + connectionMonitor.getSystemName());
                }
            } else {
                RMLog.log.debug(this, METHOD, "Using property file.  sysplexName = " + identifier.getSysplexName()
                        + ", systemName = " + identifier.getSystemName());
                zosDescriptor.setSysplexName(identifier.getSysplexName());
                zosDescriptor.setSystemName(identifier.getSystemName());
            }
        }
        // No sessions are ever associated with this kind of connection.
        cr.setAssociatedSessions(Collections.<String>emptyList());
        return cr;
    }

    /**
     * Used to heartbeat this connection.
     *
     * @throws ConnectionException Communication with the SDM instance failed.
     * @return True if the heartbeat was successful, false otherwise.
     */
    @Override
    public boolean heartbeat() throws ConnectionException {
        // Always returns false without contacting the host.
        return false;
    }

    /**
     * Removes an event listener.
     *
     * @param listener The listener.
     */
    @Override
    public void removeEventListener(ConnectionEventListener listener) {
        // ignored
    }

    /**
     * Sending packets is not supported on this connection.
     *
     * @param packet The packet to send.
     * @return Never returns.
     * @throws ConnectionException Never thrown.
     */
    @Override
    public Packet send(Packet packet) throws ConnectionException {
        throw new UnsupportedOperationException();
    }

    /**
     * Sending packets is not supported on this connection.
     *
     * @param packet The packet to send.
     * @throws ConnectionException Never thrown.
     */
    @Override
    public void sendAndForget(Packet packet) throws ConnectionException {
        throw new UnsupportedOperationException();
    }

    /**
     * Sets the connection descriptor.
     *
     * @param newDescriptor The new descriptor.
     */
    @Override
    public void setDescriptor(ConnectionDescriptor newDescriptor) {
        // Null is rejected before the mutex is taken.
        if (newDescriptor == null) {
            throw new IllegalArgumentException("connectionDescriptor cannot be null");
        }
        synchronized (connectionMutex) {
            // The descriptor may only change while Disconnected or Inactive; in any other state it
            // throws IllegalStateException.
            if (getStatus() != ConnectionStatus.Disconnected && getStatus() != ConnectionStatus.Inactive) {
                throw new IllegalStateException("Must be in the disconnected state to change the descriptor");
            }
            // The cast throws ClassCastException for any descriptor that is not a
            // ZOSIPConnectionDescriptor.
            super.setDescriptor((ZOSIPConnectionDescriptor) newDescriptor);

            String password = new String(getDescriptor().getAuthentication().getPassword());
            String address = getDescriptor().getSocketAddress().getHostName();

            // A monitor can still exist while Disconnected, for example after connect timed out
            // and set that status, so it is given the new address and credentials for its next
            // attempt.
            if (connectionMonitor != null) {
                connectionMonitor.updateConnectionInfo(
                        address, getDescriptor().getSocketAddress().getPort(), getDescriptor().getAuthentication().getUserName(),
                        password);
            }
        }
    }

    @Override
    public List<String> getSessions() throws ConnectionException {
        // Always an empty list; this connection tracks no sessions.
        return Collections.<String>emptyList();
    }

    @Override
    public void removeSession(String sessionName) throws ConnectionException {
        throw new UnsupportedOperationException();
    }

    /**
     * Builds an exception based on the ZOS IP Connection Error reason supplied.
     */
    @Override
    protected ConnectionException buildConnectionException(ConnectionErrorReason reason) {
        String hostnameAndPort;
        // The host string is read under the mutex because setDescriptor may replace the descriptor
        // concurrently.
        synchronized (connectionMutex) {
            hostnameAndPort = getDescriptor().getConnectionHostnameRepresentation();
        }
        // Switching on a null reason throws NullPointerException. Transitional reasons, CLOSED and
        // both path reasons yield null, so connect does not throw and logConnectionStatusChanged
        // posts nothing. Only the RACF and duplicate-instance messages omit the host, and any
        // unlisted reason becomes IWNR7099E.
        switch (reason) {
        case CONNECTED:
            return null;
        case UPDATING:
        case CONNECTING:
        case RECONNECTING:
            return null;
        case UNKNOWN_HOST:
            return new ConnectionException("IWNR7021E", hostnameAndPort);
        case CONNECTION_FAILED:
            return new ConnectionException("IWNR7043E", hostnameAndPort);
        case IO_WRITE_EXCEPTION:
            return new ConnectionException("IWNR7011E", hostnameAndPort);
        case IO_READ_EXCEPTION:
            return new ConnectionException("IWNR7008E", hostnameAndPort);
        case SDM_RACF_ERROR:
            return new ConnectionException("IWNR7036E");
        case SDM_DUPLICATE_INSTANCE:
            return new ConnectionException("IWNR7037E");
        case AUTHENTICATION_ERROR:
            return new ConnectionException("IWNR7038E", hostnameAndPort);
        case CLOSED:
            return null;
        case PATH_NOW_ACCESSIBLE:
            return null;
        case PATH_NOT_ACCESSIBLE:
            return null;
        default:
            return new ConnectionException("IWNR7099E");
        }
    }

    /**
     * Converts the ZOSIP Connect Error Reason into the appropriate ConnectionStatus.
     */
    private ConnectionStatus convertConnectionErrorReason(ConnectionErrorReason reason) {
        // Works alongside buildConnectionException: PATH_NOT_ACCESSIBLE becomes Degraded with no
        // exception, while every error reason, and CLOSED, falls through to Disconnected.
        switch (reason) {
        case CONNECTED:
        case PATH_NOW_ACCESSIBLE:
            return ConnectionStatus.Connected;
        case UPDATING:
        case CONNECTING:
        case RECONNECTING:
            return ConnectionStatus.Connecting;

        case PATH_NOT_ACCESSIBLE:
            return ConnectionStatus.Degraded;

        default:
            return ConnectionStatus.Disconnected;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.ess.api.client.zos.ip.ConnectionStatusListener#connectionStatusChanged(com.ibm.ess.api.client.zos.ip.ConnectionErrorReason)
     */
    @Override
    public void connectionStatusChanged(ConnectionErrorReason reason) {
        final String METHOD = "connectionStatusChanged";
        // The lock is taken only so the descriptor's host string is read consistently for the log
        // line.
        synchronized (connectionMutex) {
            Log.info(this, METHOD, getDescriptor().getConnectionHostnameRepresentation() + " " + reason.toString());
        }

        // on connect, reset the posted messages and refresh the sysplex and system names
        if (reason == ConnectionErrorReason.CONNECTED) {
            // Clearing the once-a-day message record means that, after a reconnect, the next
            // failure message is posted immediately instead of waiting out the day.
            resetMsgPosts();

            ConnectionDescriptor descriptor = getDescriptor();
            if (descriptor instanceof ZOSIPConnectionDescriptor) {
                ZOSIPConnectionDescriptor zosDescriptor = (ZOSIPConnectionDescriptor) descriptor;
                ZOSHostIdentifier identifier = ZOSConnectionAliasManager
                        .getZOSHostIdentifierFromSystemNameAndSysplexName(descriptor.getSocketAddress());
                if (identifier == null) {
                    // Monitor names are copied only while a monitor exists; after disconnect the
                    // field is null and the current names are left in place.
                    if (connectionMonitor != null) {
                        zosDescriptor.setSysplexName(connectionMonitor.getSysplexName());
                        zosDescriptor.setSystemName(connectionMonitor.getSystemName());
                        RMLog.log.debug(this, METHOD, "sysplexName = " + connectionMonitor.getSysplexName()
                                + ", systemName = " + connectionMonitor.getSystemName());
                    }
                } else {
                    RMLog.log.debug(this, METHOD, "Using property file.  sysplexName = " + identifier.getSysplexName()
                            + ", systemName = " + identifier.getSystemName());
                    zosDescriptor.setSysplexName(identifier.getSysplexName());
                    zosDescriptor.setSystemName(identifier.getSystemName());
                }
            }
        }
        // Every reason, including CONNECTED for a descriptor of any type, updates the status and
        // its paired exception here.
        super.setStatus(convertConnectionErrorReason(reason), buildConnectionException(reason));
    }

    @Override
     public ServerMappingResult removeStorageFromConnection() {
        // With no monitor there is nothing registered to remove, so an empty result is returned.
        if (connectionMonitor != null) {
            // The storage entry is looked up by "ZOS:" followed by the monitor ID's
            // representation.
            ServerMappingResult res = CSM.getEssHwMgr().removeZOSConnection("ZOS:" + connectionMonitor.getID().getRepresentation());
            if (!"IWNH1204E".equals(res.getMsgKey())){  // an IWNH1204E result is treated as success
                return res;
            }
        }
        // Returned both when there is no monitor and when removal answered IWNH1204E.
        return new ServerMappingResult();
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.csm.server.connections.Connection#getHardwareLocation()
     */
    @Override
    public String getHardwareLocation() {
        // Uses the same descriptor ID that connect passes to the monitor and that disconnect uses
        // to build the ZOSID.
        return ZOSID.ZOS_IP_HEADER + ":" + getDescriptor().getID();
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.ess.api.client.zos.ip.IStandbyHelper#isServerStandby()
     */
    @Override
    public boolean isServerStandby() {
        // Reports standby whenever this server's HA manager is not active.
        return !CSM.getHaManager().isActive();
    }
}
