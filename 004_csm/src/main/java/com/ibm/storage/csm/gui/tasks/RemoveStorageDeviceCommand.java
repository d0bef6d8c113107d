/*
 * Removes one hardware connection from the server and then updates the GUI's local state. The
 * backend call is chosen by the connection's concrete class. When the result type is zero, it
 * drops the connection from the hardware manager, queues a hardware discovery and purges cached
 * elements for each storage system the connection reached. Any other result type leaves local
 * state and cache untouched. A non-null result is recorded whether the removal succeeded or not,
 * and a CSMException is recorded in place of a result.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.storage.csm.gui.hw.HWConnection;
import com.ibm.storage.csm.gui.hw.SVCDirectConnection;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.hw.XIVDirectConnection;
import com.ibm.storage.csm.gui.hw.ZOSConnection;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.CacheManager;

/**
 * Command used to remove a connection to a device.
  */
public class RemoveStorageDeviceCommand extends Command
{

    private HWConnection connection;
    
    /**
     * Constructs.
     * 
     * @param _connection The connection to be removed.
     */
    public RemoveStorageDeviceCommand( HWConnection _connection )
    {
        this.connection = _connection;
    }
   
    /* (non-Javadoc)
     * @see com.ibm.storage.csm.gui.tasks.Command#doWork()
     */
    @Override
    public void doWork()
    {
        logger.entry( "doWork" );

        // The storage systems are read from the connection before any removal call, so the cache
        // cleanup below works from this list.
        StorageSystem[] storageSystems = this.connection.getStorageSystems();
        ServerMappingResult result = null;
        
        try
        {
            // XIV connections are removed by name and the others by server key. Any class that
            // matches none of the three specific checks falls through to the ESS/DS removal.
            if( this.connection instanceof SVCDirectConnection )
            {
                result = getClient().getSVCMgr().removeHardwareMapping( this.connection.getServerKey() );
            }
            else if( this.connection instanceof XIVDirectConnection )
            {
                result = getClient().getXIVMgr().removeHardwareMapping( this.connection.getName() );
            }
            else if(this.connection instanceof ZOSConnection)
            {
                result = getClient().getESSMgr().removeZOSConnection( this.connection.getServerKey() );
            }
            else //Default is ESS/DS connection
            {
                result = getClient().getESSMgr().removeHardwareMapping( this.connection.getServerKey() );
            }
            
            // Only a result type of zero counts as success here. A non-zero result is still added
            // at the end but triggers no local cleanup.
            if(result != null && result.getResultType() == 0)
            {
                logger.info( "doWork", "Removal of connection from server suceeded for " + this.connection.getName() );

                //Remove the connection from the HW Manager since the device config call returned
                CSMSystem.getHWManager().removeConnection( this.connection.getName() );
                
                // Trigger a hw sync.
                CSMSystem.getTaskManager().addThreadToPool( new HardwareDiscoveryCommand(1L) );
                
                /*
                 * Clean the StorageSystem cache
                 */
                if(storageSystems != null) {
                    // A connection with no storage systems, or a null array, skips cache cleanup,
                    // but the hardware discovery is still queued.
                    for (StorageSystem storageSystem : storageSystems) {
                        String elementID = ElementIdUtils.getBoxName( storageSystem.getName() );
                        logger.info( "doWork()", "Clearing cache for storage system with removed connection: " + elementID );

                        // The box name is wrapped in a regular expression, so every cached Element
                        // whose key contains it anywhere is removed. For box name B the pattern is
                        // .*(B).*.
                        CacheManager.removeAll( ".*(" + elementID + ").*", Element.class );
                    }
                }
            }
        }
        catch( CSMException csme )
        {
            // When the backend call throws, result stays null, so only the exception is recorded.
            addException( csme );
        }
        
        if( result != null )
        {
            addResult( result );
        }
    }
}
