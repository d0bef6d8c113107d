/*
 * Removes one storage system from the server, then mirrors the removal in the local hardware
 * manager and queues a hardware discovery. The ESS, XIV or SVC manager is chosen from the system's
 * general type. Any non-null result counts as complete here, whatever its result type. The result
 * is added in every case that reaches the end, even when it is null after a CSMException.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.replication.hw.StorageSystemType;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.system.CSMSystem;

/**
 * Command used to remove a storage system.
 * 
 * @ingroup Commands
 */
public class RemoveStorageSystemCommand extends Command
{

    /** The storage system to remove. */
    private StorageSystem storageSystem = null;


    /**
     * @ingroup Commands
     * 
     * @param storSys The storage system to remove.
     */
    public RemoveStorageSystemCommand( StorageSystem storSys )
    {
        this.storageSystem = storSys;
    }


    @Override
    public void doWork()
    {
        logger.entry( "doWork - removing " + this.storageSystem.getName() + " general type = " + this.storageSystem.getGeneralType() );
        
        ServerMappingResult result = null;
        
        try
        {            
            // The comparison ignores case. Every other general type, including unrecognised ones,
            // goes to the SVC manager. A null general type throws a NullPointerException, which
            // the CSMException handler does not catch.
            if( this.storageSystem.getGeneralType().equalsIgnoreCase("ESS") )
            {
                logger.debug("doWork", "Remove ESS/DS storage system: "+this.storageSystem.getName());
                result = getClient().getESSMgr().removeStorageSystem( this.storageSystem.getName() );
            }
            else if( this.storageSystem.getGeneralType().equalsIgnoreCase(StorageSystemType.XIV.getType()) )
            {
                logger.debug("doWork", "Refreshing xiv storage system: "+this.storageSystem.getName());
                result = getClient().getXIVMgr().removeStorageSystem( this.storageSystem.getName() );
            }
            else
            {
                logger.debug("doWork", "Remove SVC type storage system: "+this.storageSystem.getName());
                result = getClient().getSVCMgr().removeStorageSystem( this.storageSystem.getName() );
            }

            if( result != null )
            {
                logger.info( "doWork", "Removal of storage system from server completed for " + this.storageSystem.getName());
                
                // Each sub-result carries a server configuration whose connection is dropped
                // locally. An empty array removes nothing locally, but discovery is still queued.
                ServerMappingResult[] mapResults = result.getTheResults();
                
                for( ServerMappingResult mapResult : mapResults )
                {
                    CSMSystem.getHWManager().removeConnection( mapResult.getServerConfig() );
                    // The same storage system name is removed once per sub-result, so with three
                    // sub-results this call repeats three times.
                    CSMSystem.getHWManager().removeStorageSystem( this.storageSystem.getName() );
                }
                
                CSMSystem.getTaskManager().addThreadToPool( new HardwareDiscoveryCommand(1L) );
            }
        }
        catch( CSMException csme )
        {
            logger.error( "doWork - storage system = " + this.storageSystem.getName(), "Error occurred while removing the storage system.", csme );
            addException( csme );
        }
        
        // This runs after a caught CSMException too, in which case a null result is added.
        addResult( result );
        
        logger.exit( "doWork - removing = " + this.storageSystem.getName() );
    }

}
