/*
 * Builds the GUI-facing XML and lookups for a console connection whose config lists several
 * storage devices. Every method casts the inherited serverConfig to HmcServerConfig, so the
 * constructor and any later replaceServerConfig call must supply an HmcServerConfig, or a
 * ClassCastException follows. The per-device methods scan getHmcEssServerConfigs() and match a
 * device when its element ID equals the caller's name. Connection-level state, status and remote
 * values come from the base class.
 */
package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.hw.base.HAStorageSystemConnInfo;
import com.ibm.csm.common.hw.base.ess.HmcEssServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcServerConfig;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.util.ArrayList;
import java.util.Locale;

///////////////////////////////////////////////////////////////////////////
//Description: This class is a utility class for the HMC connections.    //
///////////////////////////////////////////////////////////////////////////

public class HMCConnection extends HWConnection{

    /**
     * Serves as both the general and the specific type, so getType and getSpecificConnectionType
     * return the same value.
     */
    public static final String HMC_CONNECTION = "HMC";

    public HMCConnection(HmcServerConfig _serverConfig, ArrayList<StorageSystem> _storageSystems) {
        super(_serverConfig, _storageSystems);
    }

    @Override
    public String getName() {
        return serverConfig.getDeviceName();
    }

    @Override
    public String getType() {
        return HMC_CONNECTION;
    }

    @Override
    public String getSpecificConnectionType() {
        return HMC_CONNECTION;
    }

    /**
     * Linear search with an exact, case-sensitive ID match; if IDs repeat, the first matching
     * device wins.
     */
    public String getStorageSystemState(String storageSystemName) {
        HmcEssServerConfig[] deviceList = ((HmcServerConfig) serverConfig).getHmcEssServerConfigs();

        for (HmcEssServerConfig device : deviceList) {
            if (device.getDeviceElementID().equals(storageSystemName)) {
                return device.getState();
            }
        }

        // Returned when no device ID equals the name, which includes an empty device array.
        return "UNKNOWN";
    }

    /**
     * Unlike the no-argument base version, this overload reads the device's connection info on
     * every call and never uses the base-class cache.
     */
    public HAStorageSystemConnInfo[] getRemoteStorageSystemConnections(String storageSystemName) {
        HmcEssServerConfig[] deviceList = ((HmcServerConfig) serverConfig).getHmcEssServerConfigs();

        for (HmcEssServerConfig device : deviceList) {
            if (device.getDeviceElementID().equals(storageSystemName)) {
                return device.getHAStorageSystemConnInfo();
            }
        }

        // Returns an empty array rather than null, so calculateRemoteState can test the length and
        // yield NO_REMOTE.
        return new HAStorageSystemConnInfo[0];
    }

    /**
     * Emits one Connection element with connection-level attributes plus the primary and secondary
     * console addresses, states and statuses, then one StorageSystem child per device carrying
     * both clusters' state and status. Each state/status pair is mapped from the same int through
     * the base-class ServerConfig helpers.
     */
    @Override
    public String getDetailsAsXML(Locale locale) {
        HmcServerConfig hmcConfig = (HmcServerConfig) serverConfig;

        StringBuffer xml = new StringBuffer();
        xml.append(XMLUtils.createOpenTag(CONNECTION, new String[] { "name", getName(), LOCAL_CONNECTION_STATUS, getStatus(),
                "type", getType(), LOCAL_CONNECTION_STATE, getState(), REMOTE_CONNECTION_STATE, getRemoteState(),
                REMOTE_CONNECTION_STATUS, getRemoteStatus(), "primaryHMCState",
                getStateString(hmcConfig.getHmcMainState()), "primaryHMCStatus",
                getStatusString(hmcConfig.getHmcMainState()), "primaryHMCip", hmcConfig.getHmcMainAddress(),
                "secondaryHMCip", hmcConfig.getHmcSecondaryAddress(), "secondaryHMCState",
                getStateString(hmcConfig.getHmcSecondaryState()), "secondaryHMCStatus",
                getStatusString(hmcConfig.getHmcSecondaryState()), "username", hmcConfig.getUsername() }));

        HmcEssServerConfig[] essConfigs = ((HmcServerConfig) serverConfig).getHmcEssServerConfigs();
        for (HmcEssServerConfig essConfig : essConfigs) {
            xml.append(XMLUtils.createOpenTag("StorageSystem",
                    new String[] { "name", essConfig.getDeviceElementID(), "cluster0State",
                            getStateString(essConfig.getCluster0_state()), "cluster0Status",
                            getStatusString(essConfig.getCluster0_state()), "cluster1State",
                            getStateString(essConfig.getCluster1_state()), "cluster1Status",
                            getStatusString(essConfig.getCluster1_state()) }));

            xml.append(XMLUtils.createCloseTag("StorageSystem"));
        }

        xml.append(XMLUtils.createCloseTag(CONNECTION));
        return xml.toString();
    }

    @Override
    public String getOverviewAsXML() {
        StringBuffer xml = new StringBuffer();
        // A lighter form of getDetailsAsXML: the same connection attributes plus specificType,
        // with each device child holding only its name and state string.
        xml.append(XMLUtils.createOpenTag(CONNECTION, new String[] { "name", getName(), LOCAL_CONNECTION_STATUS, getStatus(), "type",
                getType(), LOCAL_CONNECTION_STATE, getState(), REMOTE_CONNECTION_STATE, getRemoteState(),
                REMOTE_CONNECTION_STATUS, getRemoteStatus(), "specificType", getSpecificConnectionType() }));

        HmcEssServerConfig[] essConfigs = ((HmcServerConfig) serverConfig).getHmcEssServerConfigs();
        for (HmcEssServerConfig essConfig : essConfigs) {
            xml.append(XMLUtils.createOpenTag("StorageSystem",
                    new String[] { "name", essConfig.getDeviceElementID(), "state", essConfig.getState() }));

            xml.append(XMLUtils.createCloseTag("StorageSystem"));
        }

        xml.append(XMLUtils.createCloseTag(CONNECTION));

        return xml.toString();
    }

    /**
     * Local state and status come from the matching device rather than the console. The remote
     * pair is computed from that device's own connection info, so one storage system's view can
     * differ from getBasicXML.
     */
    @Override
    public String getStorageSystemConnectionXML(String storageSystemName) {
        StringBuffer xml = new StringBuffer();
        HmcServerConfig hmcConfig = (HmcServerConfig) serverConfig;
        HmcEssServerConfig[] essConfigs = hmcConfig.getHmcEssServerConfigs();
        for (HmcEssServerConfig essConfig : essConfigs) {
            // If nothing matches, the result is an empty string; repeated IDs each append their
            // own Connection element.
            if (essConfig.getDeviceElementID().equals(storageSystemName)) {
                HAStorageSystemConnInfo[] connInfoArray = essConfig.getHAStorageSystemConnInfo();

                xml.append(
                        XMLUtils.createOpenTag(CONNECTION, new String[] { "name", getName(), "type", getType(),
                                "specificType", getSpecificConnectionType(), LOCAL_CONNECTION_STATE,
                                essConfig.getState(), LOCAL_CONNECTION_STATUS, essConfig.getStatus(),
                                REMOTE_CONNECTION_STATE, calculateRemoteState(connInfoArray),
                                REMOTE_CONNECTION_STATUS, calculateRemoteStatus(connInfoArray) }));

                xml.append(XMLUtils.createCloseTag(CONNECTION));
            }
        }

        return xml.toString();
    }
}
