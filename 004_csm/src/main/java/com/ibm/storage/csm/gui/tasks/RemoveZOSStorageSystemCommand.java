/*
 * Removes one storage system from CSM through a named connection, using the ESS manager's proxy
 * removal. On a zero result type it drops the system from the local hardware manager and queues a
 * hardware discovery; any other result is only logged. A non-null result is always recorded, and a
 * CSMException is recorded instead when thrown.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.storage.csm.system.CSMSystem;

/**
 * @ingroup Commands
 */
public class RemoveZOSStorageSystemCommand extends Command
{

    /**
     * The storage system given in the constructor.
     */
    private String storageSystem;
    
    /**
     * The name of the connection that is passed to the proxy removal call together with the
     * storage system name.
     */
    private String connectionName;


    /**
     * Constructor
     * @param _system The storage system to remove from CSM.
     * @param connName The name of the connection the storage system is reached through.
     */
    public RemoveZOSStorageSystemCommand( String _system, String connName )
    {
        this.storageSystem = _system;
        this.connectionName = connName;
    }


    @Override
    public void doWork()
    {
        logger.entry( "doWork()", "Removing storage system: " + this.storageSystem );
   
        ServerMappingResult result = null;
        
        try
        {
            result = getClient().getESSMgr().removeStorageSystemFromProxy( this.connectionName, storageSystem );
            
            if(result != null && result.getResultType() == 0)
            {
                logger.info( "doWork", "Removal of storage system succeeded for " + this.storageSystem );
                
                CSMSystem.getHWManager().removeStorageSystem( this.storageSystem );
                
                // Discovery is queued here with 100L rather than the 1L passed by the sibling
                // removal commands.
                CSMSystem.getTaskManager().addThreadToPool( new HardwareDiscoveryCommand(100L) );
            }
            else
            {
                // String.valueOf logs "null" rather than throwing when the backend returned no
                // result.
                logger.info( "doWork", String.valueOf( result ) );
            }
        }
        catch( CSMException csme )
        {
            addException( csme );
        }
        
        if( result != null )
        {
            addResult( result );
        }
        
        logger.exit( "doWork()" );
    }

}
