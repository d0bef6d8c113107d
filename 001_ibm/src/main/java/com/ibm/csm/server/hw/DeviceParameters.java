package com.ibm.csm.server.hw;

import java.io.Serializable;

/**
 * The class DeviceParameters is an abstract class that
 * hold device location information.
 */

public abstract class DeviceParameters implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Held by reference, not copied. getDeviceParms returns the same array, so changes made by a
     * caller show through.
     */
    private String[]  deviceParms  = null;
    /**
     * Defaults to false and is serialized with the parameters.
     */
    private boolean   isInitialAdd = false;
    
    /**
     * Constructor
     *
     * @param deviceParms [IN] holds the device parameter array values
     */
    public DeviceParameters(String[] deviceParms)
    {
        this.deviceParms = deviceParms;
    }

    /**
     * Get the number of parameters in the DeviceParameter table.
     *
     * @return int Number of parameters in the DeviceParameter table.
     */
    public int getDeviceParmLength()
    {
        // A null array given to the constructor makes this getter and the others throw
        // NullPointerException.
        return deviceParms.length;
    }

    /**
     * Get the parameter value at the given index.
     *
     * @param index [IN] The parameter index
     *
     * @return String The parameter at the DeviceParameter table index.
     */
    public String getDeviceParm(int index)
    {
        return deviceParms[index];
    }

    /**
     * Get the array of parameters for the DeviceParameters class.
     *
     * @return String[The parameter array for this DeviceParameters class.
     */
    @Deprecated // use getServerLocation()
    public String[] getDeviceParms()
    {
        return deviceParms;
    }

    /**
     * Get the server's location or host name for the DeviceParameters class.
     *
     * @return String The server's location or host name for this 
     *         DeviceParameters class.
     */
    public String getServerLocation()
    {
        // Index 0 holds the server location. An empty array throws ArrayIndexOutOfBoundsException.
        return deviceParms[0];
    }

    /**
     * Sets whether this is being passed from device creation, as this avoids
     * the need to send the message SMIA_RESOLVED
     * @param isInitialAdd
     */
    public void setInitialAdd(boolean isInitialAdd)
    {
        this.isInitialAdd = isInitialAdd;
    }
    
    /**
     * Returns whether this DeviceParameters was generated for the intial add
     * of the device, as this avoids the need to send the message SMIA_RESOLVED
     */
    public boolean isInitialAdd()
    {
        return isInitialAdd;
    }
}
