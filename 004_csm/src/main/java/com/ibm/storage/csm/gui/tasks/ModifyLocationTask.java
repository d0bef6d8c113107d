/*
 * Sets the site location of one storage system through the manager for its device type. When the
 * server succeeds, the cached StorageSystem is updated too, and a hardware discovery is then
 * queued.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.system.CSMSystem;

public class ModifyLocationTask extends Command {

    private String mDeviceName;
    private String mLocationName;

    public ModifyLocationTask(String deviceName, String location) {
        mDeviceName = deviceName;
        mLocationName = location;
        // The literal text "null" becomes a real null location; the location argument itself must
        // not be null.
        if (mLocationName.equals("null"))
            mLocationName = null;
    }

    /**
     * Execute command
     */
    public void doWork() {
        logger.entry("doWork");

        InternalClient client = getClient();
        // Without a client the task ends with no result and no exception.
        if (client == null) {
            return;
        }

        StorageSystem storageSystem = CSMSystem.getHWManager().getStorageSystem(mDeviceName);

        ServerMappingResult result = null;
        try {
            // Device types outside SVCUtils.isSVCDeviceType go to getESSMgr; among the rest,
            // XIVUtils types go to getXIVMgr and the others to getSVCMgr.
            if (!SVCUtils.isSVCDeviceType(storageSystem.getType())) {
                logger.debug("doWork", "Changing ess/DS location");
                result = client.getESSMgr().updateSiteLocationForStorageSystem(mDeviceName, mLocationName);
            } else {
                if (XIVUtils.isXIVStorageSystemType(storageSystem.getType())) {
                    result = client.getXIVMgr().updateSiteLocationForStorageSystem(mDeviceName, mLocationName);
                } else {
                    logger.debug("doWork", "Changing svc location");
                    result = client.getSVCMgr().updateSiteLocationForStorageSystem(mDeviceName, mLocationName);
                }
            }
            // The cached location changes only on result type 0.
            if (result.getResultType() == 0) {
                storageSystem.setLocation(mLocationName);
            }
            if (result != null) {
                addResult(result);
            }
            // run a hardware discovery after changing the device
            CSMSystem.getTaskManager().addTask(new HardwareDiscoveryCommand(1L));
        } catch (Exception csme) {
            // On failure a result already returned is still added, and no discovery is queued.
            logger.error("doWork", "Exception: ", csme);
            this.addException(csme);
            if (result != null) {
                addResult(result);
            }
            logger.exit("doWork");
            return;
        }
        logger.exit("doWork");
    }

    public void shutDown() {
    }

}
