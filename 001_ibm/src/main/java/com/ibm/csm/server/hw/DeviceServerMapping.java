package com.ibm.csm.server.hw;

import java.io.Serializable;

/**
 * The class defines a mapping of a server location to a device name.
 */

public class DeviceServerMapping implements Serializable
{
    private static final long serialVersionUID = 7676598339735550595L;

    private final String[] serverLocation;
    private final String deviceName;
    
    /**
     * Initialize the member variables serverLocation, deviceName.
     * 
     * @param  serverLocation [IN] Defines the server location(s).  Typically, only 1 server exists
     * in a server location array.
     * @param  deviceName [In] Defines the device name
     */
    public DeviceServerMapping(String[] serverLocation, String deviceName)
    {
        // Check server location
        if (serverLocation == null)
        {
            // Ensure serverLocation is never null
            this.serverLocation = new String[0];
        }
        else
        {
            // Stored by reference, and getServerLocation returns this same array.
            this.serverLocation = serverLocation;
        }
        this.deviceName = deviceName;
    }

    public String[] getServerLocation()
    {
        return this.serverLocation;
    }

    public String getDeviceName()
    {
        return deviceName;
    }
    
    /**
     * Useful for debugging purposes
     * 
     * @return string representation that includes device name and all servers
     */
    @Override
    public String toString()
    {
        // A null deviceName throws NullPointerException here. Example: device D with locations {a,
        // b} gives D:a:b, and no locations gives just D.
        StringBuffer strBuf = new StringBuffer(deviceName);
        int arrLen = serverLocation.length;
        for(int i=0;i<arrLen;i++)
        {
        	strBuf.append(":");
        	strBuf.append(serverLocation[i]);
        }
    	return strBuf.toString();
    }
}
