/*
 * Works out which XIV storage systems and pools the GUI may offer for an XIV remote copy role.
 * setParameters adds the XIV device type to the inherited information table. getStorageDevices and
 * getSubsystems both read the role ("H1" or another value) from that table and take the first
 * XIVSequenceSpecifics found in a "sequence_info" entry. When one is found, the result is narrowed
 * to the box, and for subsystems the pool, recorded for that role. Without one, both methods fall
 * back to the parent class, and getStorageDevices also removes the H1 system from the list offered
 * for H2.
 */
package com.ibm.storage.csm.gui.filter;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.XIVSequenceSpecifics;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.replication.hw.xiv.XIVClient;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.system.CSMSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Filter class defining parameters specific to Remote Copy on XIV
 *
 */
public class XIVRemoteCopyFilter extends MMFilter {

	@Override
    public void setParameters(Hashtable<String, Object> parameters) {
        super.setParameters(parameters);
        // Placed after the parent call so this value is the one held under "devicetype", even if
        // the parent wrote that key.
        information.put("devicetype", XIVECConstants.deviceSpecificTypeConstant());

    }

   /**
    * Get a list of storage devices (XIV)
    * @return - array of StorageSystem objects
    */
    @Override
    public StorageSystem[] getStorageDevices() {
        final String METHOD = "getStorageDevices";
        log.entry(METHOD);

        String currentRole = (String) information.get("role");

        StorageSystem[] devices = null;

        // Unlike getSubsystems, which scans the params it is given, this scans the stored
        // information table.
        XIVSequenceSpecifics xivSpecifics = getXIVSequenceSpecifics(information);
        log.debug(METHOD, "xivSpecifics = " + xivSpecifics);
        log.debug(METHOD, "current role = " + currentRole);
        if(xivSpecifics == null){

            devices = super.getStorageDevices();


            // remove H1 from list if this is H2
            if(currentRole.equals("H2")){
                // The H1 entry holds a volume or pool ID; only its serial number is used to
                // rebuild the ID of the box that holds it.
                String h1VolOrPool = (String) information.get("H1");
                String serial = XIVElementHelper.getSerialNumberFromID(h1VolOrPool);
                String productID = null;
                // If the hardware client lookup fails, the exception is logged, productID stays
                // null, and the box ID is still built from the serial alone.
                try{
                    IXIVHardwareClient xhwclient = CSM.getXivHwMgr().findXIVHardwareClient(serial);
                    XIVClient xivClient = xhwclient.getXivClient();
                    productID = xivClient.getProductID();
                }catch(Exception e){
                    Log.exception(this, "XIVHardwareClient",e );
                }

                String xivSystemID = XIVElementHelper.createBoxElementID(serial, productID);

                log.debug(METHOD,"H1 XIV Storage System ID = " + xivSystemID);

                ArrayList<StorageSystem> tempSystems = new ArrayList<StorageSystem>();
                for(StorageSystem s : devices){
                    // Systems are matched by name against the rebuilt box element ID; every system
                    // whose name differs is kept.
                    if(!s.getName().equals(xivSystemID)){
                        tempSystems.add(s);
                    }
                }
                devices = tempSystems.toArray(new StorageSystem[tempSystems.size()]);
            }
        }else{
            //we need to return the XIV selected in sequence specifics
            StorageSystem storSystem = null;
            // Any role other than "H1" is treated as H2.
            if(currentRole.equals("H1")){
                log.debug(METHOD, "xivSpecifics.getH1BoxID: " + xivSpecifics.getH1BoxID());
                storSystem = CSMSystem.getHWManager().getStorageSystem(xivSpecifics.getH1BoxID());
            }else{
                storSystem = CSMSystem.getHWManager().getStorageSystem(xivSpecifics.getH2BoxID());
            }

            // If the hardware manager has no system for that box ID, devices stays null and null
            // is returned.
            if(storSystem!=null){
                devices = new StorageSystem[]{storSystem};
            }
        }

        log.debug(METHOD, Arrays.toString(devices));
        log.exit(METHOD);
        return devices;
    }

    /**
     * Pull out the XIV sequence specifics from the parameters
     * @param params
     * @return the first XIVSequenceSpecifics found, or null if there is none
     */
    private XIVSequenceSpecifics getXIVSequenceSpecifics(Hashtable<String, Object> params) {
        // The "sequence_info" value must be a SequenceSpecifics array; entries are scanned in
        // order, so with two XIV entries the first one wins.
        SequenceSpecifics[] sequenceSpecifics = (SequenceSpecifics[]) params.get("sequence_info");
        XIVSequenceSpecifics xivSpecifics = null;
        if (sequenceSpecifics != null) {
            for (SequenceSpecifics ss : sequenceSpecifics) {
                if (ss instanceof XIVSequenceSpecifics) {
                    xivSpecifics = (XIVSequenceSpecifics) ss;
                    break;
                }
            }
        }
        return xivSpecifics;
    }

    /**
     * Obtain the XML data to send to the gui for populating a list of pools.
     */
    @Override
    public GUIXMLResult getSubsystems(Hashtable<String, Object> params) {
        final String METHOD = "getSubsystems";
        log.entry(METHOD);
        log.debug(METHOD,paramsToString(params));
        // This default result is kept only on the sequence-specifics path; the fallback replaces
        // it with the parent's result.
        GUIXMLResult result = new GUIXMLResult("IWNG3500I", new String[0]);
        String role = (String) information.get("role");

        XIVSequenceSpecifics xivSequenceSpecifics = getXIVSequenceSpecifics(params);

        if (xivSequenceSpecifics != null) {
            Element poolElement = null;
            String storageSystemID = null;

            // Mirrors getStorageDevices, so the pool list comes from the same box that list
            // offered for this role.
            if (role.equals("H1")) {
                poolElement = xivSequenceSpecifics.getH1Pool();
                storageSystemID = xivSequenceSpecifics.getH1BoxID();
            } else {
                poolElement = xivSequenceSpecifics.getH2Pool();
                storageSystemID = xivSequenceSpecifics.getH2BoxID();
            }

            StorageSystem device = CSMSystem.getHWManager().getStorageSystem(storageSystemID);

            // Only the pool recorded for the role is passed in, so the XML lists just that one
            // pool of the box.
            result.setXMLData(device.subsystemsToXML(new String[]{poolElement.getElementID()}));

        } else {
            log.debug(METHOD, "No sequence specifics returned");
            result = super.getSubsystems(params);
        }
        log.exit(METHOD);

        return result;
    }
}
