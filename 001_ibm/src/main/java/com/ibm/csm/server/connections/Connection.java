package com.ibm.csm.server.connections;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.ConnectionStatusEvent;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.ha.msg.HaRemoteConnectionStatus;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.comm.Packet;

import java.util.List;

/**
 * The Connection class is the base class for a connection between the CSM server and the hardware it is managing. This
 * could be a relationship to an EC Node or an XIV Box.
 */

public abstract class Connection implements Comparable<Connection>
{

    /**
     * The connection descriptor for the represented hardware connection.
     */
    private ConnectionDescriptor descriptor;

    /**
     * public constructor
     * 
     * @param descriptor
     */
    public Connection(final ConnectionDescriptor descriptor)
    {
        // The descriptor is required up front because the status checks, getStatus and setStatus
        // all read it without a null check.
        if (descriptor == null)
        {
            throw new IllegalArgumentException("Descriptor cannont be null");
        }
        Log.trace(this, "<init>", descriptor.toString());
        this.descriptor = descriptor;
    }

    /**
     * @param openSwapPkt
     *            the request to send
     * @return the response packet
     */
    public abstract Packet send(final Packet openSwapPkt)
            throws ConnectionException;

    /**
     * A packet that is sent without waiting for a response.
     */
    public abstract void sendAndForget(final Packet openSwapPkt)
            throws ConnectionException;

    /**
     * Connect to the remote server.
     * 
     * @throws ConnectionException
     */
    public abstract void connect() throws ConnectionException;

    /**
     * Disconnect from the remote server.
     */
    public abstract void disconnect(final boolean force);

    /**
     * Add a new event listener, which is called when we get an OpenSwap event.
     * 
     * @param listener
     */
    public abstract void addEventListener(final ConnectionEventListener listener);

    /**
     * Remove an event listener.
     * 
     * @param listener
     */
    public abstract void removeEventListener(
            final ConnectionEventListener listener);

    /**
     * @return true if current status is DISCONNECTED.
     */
    public boolean isDisconnected()
    {
        return descriptor.getConnectionStatus() == ConnectionStatus.Disconnected;
    }

    /**
     * @return true if current status is CONNECTED.
     */
    public boolean isConnected()
    {
        return descriptor.getConnectionStatus() == ConnectionStatus.Connected;
    }

    /**
     * Send a heart beat on this connection to see if it still working.
     * 
     * @return true if it is working
     */
    public abstract boolean heartbeat() throws ConnectionException;

    /**
     * @return a list of sessions running against the entity this connection is talking too
     */
    public abstract List<String> getSessions() throws ConnectionException;

    /**
     * This removes a session from the entity this connection is talking too.
     */
    public abstract void removeSession(final String name)
            throws ConnectionException;

    /**
     * @return a ConnectionResult (connection settings) from the connection
     */
    public abstract ConnectionResult getConnectionInfo();

    /**
     * @param remoteDescriptor
     */
    public void updateRemoteStatus(ConnectionDescriptor remoteDescriptor)
    {
        // This event is posted locally only. Passing false keeps a status learned from the peer
        // from being sent back to that peer.
        boolean change = getDescriptor().updateRemoteConnectionStatus(
                remoteDescriptor);
        if (change)
        {
            postEvent(false, null);
        }
    }

    public void resetRemoteStatus()
    {
        // An event is raised only when the reset actually changed the remote status, and like an
        // update it is not propagated.
        boolean change = getDescriptor().resetRemoteConnectionStatus();
        if (change)
        {
            postEvent(false, null);
        }
    }

    public void postEvent()
    {
        // This builds a fresh status event from getConnectionInfo and also sends the descriptor to
        // the HA peer.
        postEvent(true, null);
    }

    /**
     * @param propogateToRemote
     * @param event
     */
    public void postEvent(boolean propogateToRemote, CSMEvent event)
    {
        final String METHOD = "postEvent(boolean, CSMEvent)";
        // A null event is replaced by a status event built from the current connection settings,
        // so listeners always receive one.
        if(event == null) event = new ConnectionStatusEvent(getConnectionInfo());
        
        // Status events log their descriptors before posting. Other event types are posted as they
        // are.
        if(event instanceof ConnectionStatusEvent)
        {
            ConnectionStatusEvent cse = (ConnectionStatusEvent) event;
            Log.debug(this, METHOD, "" + cse.getDescriptors()); 
            EventService.postEvent(cse);
        }
        else
        {
            EventService.postEvent(event);
        }
        // Propagation to the peer happens only after the local post.
        if (propogateToRemote)
        {            
            sendToRemote();
        }
    }

    /**
     * @param sendToRemote
     * @param cse
     */
    public void postEvent(boolean sendToRemote, ConnectionStatusEvent cse)
    {
        final String METHOD = "postEvent(boolean, ConnectionStatusEvent)";
        if(cse == null)
        {
            cse = new ConnectionStatusEvent(getConnectionInfo());
            Log.debug(this, METHOD, "" + cse.getDescriptors()); 
        }
        // The cast selects the CSMEvent overload. Without it the call would resolve back to this
        // method and recurse without end.
        postEvent(sendToRemote, (CSMEvent)cse);
    }

    protected void sendToRemote()
    {
        HaManager ha = CSM.getHaManager();
        HaRemoteConnectionStatus status = new HaRemoteConnectionStatus(
                getDescriptor());
        // With no HA manager nothing is sent, but the status message has already been built.
        if (ha != null)
        {
            ha.sendConnectionStatus(status);
        }
    }

    public ConnectionDescriptor getDescriptor()
    {
        return descriptor;
    }

    /**
     * Set with the descriptor from the DB.
     * 
     * @param newDescriptor
     */
    public void setDescriptor(ConnectionDescriptor newDescriptor)
    {
        // Unlike the constructor, this does no null check. Callers must pass a descriptor, since
        // the status methods dereference it.
        this.descriptor = newDescriptor;
    }

    /**
     * @param newStatus
     * @param exception
     */
    public void setStatus(ConnectionStatus newStatus, ConnectionException exception)
    {
        setStatus(newStatus, exception, null);
    }
    
    /**
     * @param newStatus
     * @param exception
     * @param event
     */
    public void setStatus(ConnectionStatus newStatus,
            ConnectionException exception, DeviceBoxBulkEvent event)
    {
        final String METHOD = "setStatus";
        // Detailed entry logging needs both values, because exception.getCmdResult is
        // dereferenced.
        if (null != newStatus && null != exception)
            Log.entry(this, METHOD, newStatus.getState(), exception
                    .getCmdResult(), event);
        else
            Log.entry(this, METHOD);

        descriptor.setConnectionStatus(newStatus);

        if (exception != null)
        {
            // The reason comes from the exception's message key and inserts. With no exception,
            // any earlier reason is cleared.
            descriptor.setReason(exception.getCmdResult().getMsgKey(),
                    exception.getCmdResult().getInserts());
        }
        else
        {
            descriptor.setReason(null, null);
        }

        // Going Inactive also disables the connection, first in the database and then in memory.
        // If the database update fails, only a log entry is made, the in-memory flag stays as it
        // was, and the status event is still posted.
        if (newStatus == ConnectionStatus.Inactive)
        {
            try
            {
                ConnectionPersistentStore.updateEnabled(descriptor, false);

                descriptor.setEnabled(false);
            }
            catch (CSMDBException e)
            {
                Log.exception(this, METHOD, e);
            }
        }

        // Both branches propagate to the peer. A null event becomes a fresh status event in
        // postEvent.
        if (null != event)
            postEvent(true, event);
        else
        {
            postEvent(true, null);
        }

        Log.exit(this, METHOD);
    }

    public ConnectionStatus getStatus()
    {
        return descriptor.getConnectionStatus();
    }

    public CmdResult removeStorageFromConnection()
    {
        // The base class removes nothing and returns a default result.
        CmdResult result = new CmdResult();

        return result;
    }

    public String getHardwareLocation()
    {
        return descriptor.getNameAsStorageConnection();
    }
    
    public void shutdown()
    {
        // no work to do here
    }

    @Override
    public int compareTo(final Connection o)
    {
        return 0;
    }

}
