package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.replication.hw.StorageSystemType;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.system.CSMSystem;

/**
 * Command used to refresh the server's configuration of the specified storage system.
 */
public class RefreshDeviceConfiguration extends Command
{

    /** The storage system of which to refresh the configuration. */
    private StorageSystem storageSystem = null;


    /**
     * Constructs a refresh device configuration command.
     * 
     * @param storSys The storage system of which to refresh the configuration.
     */
    public RefreshDeviceConfiguration( StorageSystem storSys )
    {
        this.storageSystem = storSys;
    }


    @Override
    public void doWork()
    {
        // storageSystem must be non-null: its name is read here, outside the try, so a null system
        // throws before any error handling runs.
        logger.entry( "doWork - storageSystemName = " + this.storageSystem.getName() );
        
        try
        {
            ServerMappingResult result = null;
            
            // Type names are compared ignoring case. "ESS" is matched as a literal, XIV through
            // its type constant, and every other type goes to the SVC manager.
            if( this.storageSystem.getGeneralType().equalsIgnoreCase("ESS") )
            {
                logger.debug("doWork", "Refreshing storage system: "+this.storageSystem.getName());
                // The call is synchronous, so the refresh has already finished when the
                // feature-code query is queued. Only ESS systems get that follow-up.
                result = getClient().getESSMgr().refreshStorageSystemConfigSynchronous( this.storageSystem.getName() );
                
                //Once the refresh device is complete query new device feature codes
                CSMSystem.getTaskManager().addTask(new QueryFeatureCodes(this.storageSystem));
            }
            else if( this.storageSystem.getGeneralType().equalsIgnoreCase(StorageSystemType.XIV.getType()) )
            {
                logger.debug("doWork", "Refreshing xiv storage system: "+this.storageSystem.getName());
                result = getClient().getXIVMgr().refreshStorageSystemConfigSynchronous( this.storageSystem.getName() );
            }
            else
            {
                logger.debug("doWork", "Refreshing storage system: "+this.storageSystem.getName());
                result = getClient().getSVCMgr().refreshStorageSystemConfigSynchronous( this.storageSystem.getName() );
            }

            // This is reached only if the refresh did not throw. On a CSMException, neither a
            // result nor the hardware discovery task is added.
            addResult( result );

            //Trigger a hw detailed sync on the new serverInfo from the server
            CSMSystem.getTaskManager().addThreadToPool( new HardwareDiscoveryCommand(1L) );
        }
        catch( CSMException csme )
        {
            logger.error( "doWork - storage system = " + this.storageSystem.getName(), "Error occurred while refreshing the hardware configuration.", csme );
            addException( csme );
        }
        
        logger.exit( "doWork - location = " + this.storageSystem.getName() );
    }

}
