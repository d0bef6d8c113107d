/*
 * Removes one device ID from the PST copier. If the manager reports success, it clears the
 * PST-enabled flag on the matching local storage system and records the result. A hardware
 * discovery is queued whenever a result came back, successful or not. The ID is wrapped in a
 * one-element collection because the manager call takes a collection.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.PSTCopierCmdResult;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.system.CSMSystem;

import java.util.ArrayList;
import java.util.Collection;

public class RemoveSystemFromPSTCopierTask extends Command
{
    private String deviceID;
    
    public RemoveSystemFromPSTCopierTask(String deviceID)
    {
        this.deviceID = deviceID;
    }
    
    @Override
    public void doWork()
    {
        String METHOD = "doWork";
        logger.entry(METHOD);
        
        PSTCopierCmdResult removeResult = null;
        
        InternalClient client = getClient();
        // With no client the method returns without recording a result or an exception.
        if (client == null)
        {
            return;
        }
               
        Collection<String> deviceIDAsArrayList = new ArrayList<String>();
        deviceIDAsArrayList.add(deviceID);
        try
        {
            removeResult = client.getPSTCopierMgr().removeStorageSystems(deviceIDAsArrayList);
        }
        catch(CSMException e)
        {
            logger.error(METHOD, "Exception: ", e);
            addException(e);
        }
        
        // A null result, which includes the case where an exception was caught, ends the method
        // with no result added and no discovery queued.
        if (removeResult == null)
        {
            return;
        }
        
        if (removeResult.isSuccessful())
        {
            for (String storageSystemString : deviceIDAsArrayList)
            {
                StorageSystem storageSystem = CSMSystem.getHWManager().getStorageSystem(storageSystemString);
                
                // Devices the hardware manager does not know are skipped silently.
                if (storageSystem != null)
                {
                    storageSystem.setPstEnabled(false);
                }
            }
        }
        
        this.addResult( removeResult );
        
        CSMSystem.getTaskManager().addTask(new HardwareDiscoveryCommand(1L));
    }
}
