package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.connections.OpenSwapConnection;
import com.ibm.csm.common.results.ConnectionResult;

import java.net.InetSocketAddress;

/**
 * Command used to remove a session associated with a host system.
  */
public class RemoveSessionAssociationCommand extends Command
{

    /** The id of the host system. */
    private final int id;
    
    /** The IP address of the host system. */
    private final String ipAddress;

    /** The port of the host system. */
    private final int port;
    
    /** The name of the session to be removed */
    private final String session;

    /**
     * Constructs.
     * 
     * @param _id The id of the host system.
     * @param _ipAddress The IP address of the host system.
     * @param _port The port of the host system.
     * @param _session The name of the session.
     */
    public RemoveSessionAssociationCommand( String _id, String _ipAddress, String _port, String _session )
    {
        // The id and port are parsed at construction. A null or non-numeric string throws
        // NumberFormatException here, not in doWork.
        this.id = new Integer( _id );
        this.ipAddress = _ipAddress;
        this.port = new Integer( _port );
        this.session = _session;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.storage.csm.gui.tasks.Command#doWork()
     */
    @Override
    public void doWork()
    {
        logger.entry( "doWork" );

        ConnectionResult result = null;
        
        try
        {
            // This uses an open swap connection with an unresolved address, so no name lookup
            // happens. A port outside 0-65535 throws IllegalArgumentException, which is not a
            // CSMException.
            OpenSwapConnection openSwapConn = new OpenSwapConnection(InetSocketAddress.createUnresolved(this.ipAddress, this.port));
            openSwapConn.setID( this.id );
            
            // Only the named session is removed from this host system. The id is set on the
            // connection before the call.
            result = getClient().getConnectionService().removeSession( openSwapConn, this.session );
        }
        catch( CSMException csme )
        {
            logger.error( "doWork#" + this.taskId, "Could not remove session " + this.session + " from Host System with ip: " + this.ipAddress 
                    + " port: " + String.valueOf( this.port ) );
            addException( csme );
        }
        
        // result is null when the call threw, so only the exception is recorded.
        if( result != null )
        {
            addResult( result );                      
        }
        
        logger.exit( "doWork" );
    }
}
