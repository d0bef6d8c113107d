/*
 * Adds a fixed LSS number to a device server mapping. Server location and device name are passed
 * to the parent class, and the LSS is kept here.
 */
package com.ibm.csm.server.hw.ess;

import com.ibm.csm.server.hw.DeviceServerMapping;

/**
 * A device server mapping with an LSS
 */

public class LSSDeviceServerMapping extends DeviceServerMapping {
    private static final long serialVersionUID = 1L;

    /**
     * Set once in a constructor and never changed; any int is accepted.
     */
    private final int lss;

    public LSSDeviceServerMapping(String[] serverLocation, int lss,
            String deviceName) {
        super(serverLocation, deviceName);
        this.lss = lss;
    }

    /**
     * Copies the location and device name out of an existing mapping; location must not be null.
     */
    public LSSDeviceServerMapping(DeviceServerMapping location, int lss) {
        super(location.getServerLocation(), location.getDeviceName());
        this.lss = lss;
    }

    public int getLSS() {
        return this.lss;
    }

}
