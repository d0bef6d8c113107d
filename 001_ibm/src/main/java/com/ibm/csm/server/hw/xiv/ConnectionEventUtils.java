package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.server.log.HWLog;
import com.ibm.replication.hw.xiv.event.NodeConnectionEvent;
import com.ibm.replication.hw.xiv.system.Configuration;

/**
 * Static helpers that turn a node connection event into a bulk event holding exactly one device
 * box event.
 */
public class ConnectionEventUtils {
    private static final String CLASS = "ConnectionEventUtils";

    /**
     * Converts the NodeConnectionEvent to a bulk event
     * 
     * @param event
     *            the event to convert
     * 
     * @return the event converted to a bulk event
     */
    public static DeviceBoxBulkEvent convert(NodeConnectionEvent event) {
        String METHOD_NAME = "convert";
        int eventType = getEventType(event);
        Configuration config = event.getConfiguration();
        // Without a configuration no name can be built, so the event is dropped with a warning and
        // the caller receives null.
        if (null == config) {
            HWLog.log.warning(CLASS, "convert", "Config was null");
            return null;
        }

        String name = getDeviceName(config);
        String internalName = getInternalName(config);
        String location = getLocation(config);

        DeviceBoxEvent de = new DeviceBoxEvent(eventType, XIVECConstants.deviceSpecificTypeConstant(), name, internalName,
                location);
        return new DeviceBoxBulkEvent(new DeviceBoxEvent[] { de });
    }

    /**
     * Maps the node connection event type to the device event type value
     *
     * @param event
     *          the node change event to determine the event type
     *             
     * @return the event type int value
     */
    private static int getEventType(NodeConnectionEvent event) {
        // ALL_AVAILABLE and SUBSET_FOUND map to the same value, so consumers cannot tell them
        // apart. Any type not listed yields -1.
        switch (event.getEventType()) {
            case ALL_AVAILABLE:
                return 2;
            case ALL_MISSING:
                return 1;
            case SUBSET_FOUND:
                return 2;
            case SUBSET_MISSING:
                return 7;
            default:
                return -1;
        }
    }

    /**
     * Extracts the Name of the device from the XIV configuration object
     * 
     * @param config
     *            the configuration to extract it's name
     * 
     * @return the XIV name that has been built from the configuration
     */
    private static String getDeviceName(Configuration config) {
        String model = null;
        if (null != config) {
            model = config.getModel();
        } else {
            model = XIVECConstants.deviceSpecificTypeConstant();
        }
        
        String name = null;
        // The element ID combines the serial number from the configuration with the model chosen
        // above.
        name = XIVElementCreator.buildBoxElementID(config.getSerialNumber(), model);

        return name;
    }

    /**
     * Extracts the internalName of the device from the XIV configuration object
     * 
     * @param config
     *            the configuration to extract it's name
     * 
     * @return the XIV name that has been built from the configuration
     */
    private static String getInternalName(Configuration config) {
    	return XIVElementCreator.buildBoxInternalName(config);
    }

    /**
     * Extracts the Location of the device from the XIV configuration object, defaulting to NULL
     * 
     * @param config
     *            the configuration to extract it's name
     * 
     * @return the XIV location, currently always null
     */
    private static String getLocation(Configuration config) {
        // Location is never read from the configuration, so every converted event carries a null
        // location.
        return null;
    }
}
