package com.ibm.csm.server.hw;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Tracks known devices and whether each is alive. A device absent from the map is unknown rather
 * than dead.
 */
public abstract class DeviceMemoryMap
{
    /**
     * ConcurrentHashMap rejects null keys and values, so adding a null name or a null state throws
     * NullPointerException.
     */
    private ConcurrentMap<String, Boolean> deviceMap = new ConcurrentHashMap<String, Boolean>();
    
    /**
     * Adds a record for the specified device <code>deviceName</code> and marks
     * it as being discoverable.
     * 
     * If the specified device already exists in the map, the existing record
     * is replaced.
     * 
     * @param deviceName the unique name of the device
     */
    public void addDevice(String deviceName)
    {
        addDevice(deviceName, Boolean.TRUE);
    }
    
    /**
     * Adds a record for the specified device <code>deviceName</code> with the
     * given alive state.
     * 
     * If the specified device already exists in the map, the existing record
     * is replaced.
     * 
     * @param deviceName the unique name of the device
     * @param alive whether the device is marked as alive
     */
    protected void addDevice(String deviceName, Boolean alive)
    {
        deviceMap.put(deviceName, alive);
    }
    
    /**
     * Removes the specified device <code>deviceName</code> from the map.
     * 
     * @param deviceName the unique name of the device
     */
    public void removeDevice(String deviceName)
    {
        deviceMap.remove(deviceName);
    }
    
    /**
     * Marks the specified device <code>deviceName</code> as dead.
     * 
     * @param deviceName the unique name of the device
     */
    public void killDevice(String deviceName)
    {
        // replace only changes an existing entry. Killing or reviving an unknown device does
        // nothing and does not add it.
        deviceMap.replace(deviceName, Boolean.FALSE);
    }
    
    /**
     * Marks the specified device <code>deviceName</code> as being alive.
     * 
     * @param deviceName the unique name of the device
     */
    public void reviveDevice(String deviceName)
    {
        deviceMap.replace(deviceName, Boolean.TRUE);
    }
    
    /**
     * Checks to see if the specified device is considered by the memory map to
     * be reachable. It is possible that a device may be damaged in some way and
     * not accept communication.
     *  
     * @param deviceName the unique name of the device
     * @return true if the device is not marked for permanent death
     */
    public boolean isDeviceAlive(String deviceName) throws DeviceNotFoundException
    {
    	// A null name throws NullPointerException here. An unknown name is reported by exception,
    	// which keeps it apart from a dead device's false.
    	Boolean deviceStatus = deviceMap.get(deviceName);
    	if(deviceStatus == null)
    	{
    		throw new DeviceNotFoundException("Device "+deviceName+" not found in memory map");
    	}
    	return deviceStatus.booleanValue();
    }
    
    /**
     * Check to see if a device is already known.
     * 
     * @param deviceName The name of the device
     * 
     * @return boolean true if deviceName is in the device map, false otherwise
     */
    public boolean containsDevice(String deviceName)
    {
        // This check is needed because containsKey(null) on ConcurrentHashMap throws
        // NullPointerException.
        if (deviceName == null)
        {
            return false;
        }
        return deviceMap.containsKey(deviceName);
    }
    
    /**
     * Provides access to all the devices that are recorded in the map including
     * devices that are marked a dead.
     * 
     * @return a list of all recorded devices
     */
    public String[] getAllDevices()
    {
    	// Returns a new array that includes dead devices. Changing the array does not change the
    	// map.
    	return deviceMap.keySet().toArray(new String[deviceMap.size()]);
    }
}
