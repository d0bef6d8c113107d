package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.connections.GenericConnectionDescriptor;
import com.ibm.csm.common.results.ConnectionResult;

import java.net.InetSocketAddress;

/**
 * Command used to remove a host system.
  */
public class RemoveHostSystemCommand extends Command
{

    /** The id of the host system to remove. */
    private final int id;
    
    /** The IP address of the host system to remove. */
    private final String ipAddress;

    /** The port of the host system to remove. */
    private final int port;

    /**
     * Constructs.
     * 
     * @param _id The id of the host system to remove.
     * @param _ipAddress The IP address of the host system to remove.
     * @param _port The port of the host system to remove.
     */
    public RemoveHostSystemCommand( String _id, String _ipAddress, String _port )
    {
        // The id and port are parsed here, at construction. A null or non-numeric string throws
        // NumberFormatException before doWork ever runs.
        this.id = new Integer( _id );
        this.ipAddress = _ipAddress;
        this.port = new Integer( _port );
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
            // createUnresolved does no name lookup. A port outside 0-65535 throws
            // IllegalArgumentException, which the CSMException catch below does not handle.
            GenericConnectionDescriptor conn = new GenericConnectionDescriptor(InetSocketAddress.createUnresolved(this.ipAddress, this.port));
            conn.setID( this.id );
            
            result = getClient().getConnectionService().remove( conn );
        }
        catch( CSMException csme )
        {
            logger.error( "doWork#" + this.taskId, "Could not remove Host System with ip: " + this.ipAddress 
                    + " port: " + String.valueOf( this.port ) );
            addException( csme );
        }
        
        // result stays null when the remove call threw, so only the exception is recorded.
        if( result != null )
        {
            addResult( result );
        }
        
        logger.exit( "doWork" );
    }
}
