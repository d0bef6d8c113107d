/*
 * Keeps one process-wide registry of XIV devices, and each registered device holds its own pools
 * and volumes. Each method takes the lock on the static list around its work, so lookups,
 * additions and replacements of a device's pools or volumes never interleave. Devices are matched
 * with equals, so a caller can pass a newly built XIV as a key and get back the registered
 * instance. A failed lookup throws NotFoundException instead of returning null.
 */
package com.ibm.csm.server.hw.xiv;

import com.ibm.replication.hw.xiv.pool.Pool;
import com.ibm.replication.hw.xiv.system.Configuration;
import com.ibm.replication.hw.xiv.system.XIV;
import com.ibm.replication.hw.xiv.volume.Volume;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class XIVMemoryMap {

    /**
     * Serves as both the store and the lock. It never holds two equal devices, and every lookup
     * scans it in order.
     */
    private static final List<XIV> deviceList = new ArrayList<XIV>();
    /**
     * Private constructor: the class is used only through its static methods.
     */
    private XIVMemoryMap() { }
    
    /**
     * Adds only when no equal device is present. Adding a second device equal to one already
     * registered keeps the first instance and drops the new one.
     */
    public static void addDevice(XIV device) {
        synchronized (deviceList) {
            if (!deviceList.contains(device)) {
                deviceList.add(device);
            }
        }
    }
    
    public static boolean containsDevice(XIV device) {
        synchronized(deviceList) {
            return deviceList.contains(device);
        }        
    }
    
    /**
     * Returns the stored instance equal to the argument, not the argument itself; contains and
     * indexOf both compare with equals.
     */
    protected static XIV getDevice(XIV device) throws NotFoundException {
        synchronized (deviceList) {
            if (deviceList.contains(device)) {
                return deviceList.get(deviceList.indexOf(device));
            } else {
                throw new NotFoundException();
            }
        }
    }

    /**
     * Linear scan that returns the first device whose serial number equals the argument, and
     * throws if none matches.
     */
    public static XIV getDeviceBySerialNumber(String serialNumber) throws NotFoundException {
        synchronized(deviceList) {
            for (XIV device : deviceList) {
                if (device.getSerialNumber().equals(serialNumber)) {
                    return device;
                }
            }
            throw new NotFoundException();
        }
    }
    
    public static XIV getDeviceByID(String systemID) throws NotFoundException {
        synchronized(deviceList) {
            for (XIV device : deviceList) {
                if (device.getSystemID().equals(systemID)) {
                    return device;
                }
            }
            throw new NotFoundException();
        }
    }
    
    public static XIV getDeviceBySystemName(String systemName) throws NotFoundException {
        synchronized(deviceList) {
            for (XIV device : deviceList) {
                if (device.getSystemName().equals(systemName)) {
                    return device;
                }
            }
            throw new NotFoundException();
        }
    }
    
    public static Pool getPoolByID(XIV xiv, String poolID) throws NotFoundException {
        synchronized(deviceList) {
            // Calling getDevice while already holding the list's lock is fine, because Java
            // monitors are reentrant.
            XIV x = getDevice(xiv);
            Pool p = x.getPool(poolID);
            if (p != null) {
            	return p;
            } else {
            	throw new NotFoundException();
            }
        }
    }
    
    public static void removePoolByID(XIV xiv, String poolID) throws NotFoundException {
        synchronized(deviceList) {
            XIV x = getDevice(xiv);
            x.removePool(poolID);
        }
    }
    
    /**
     * The replacement is applied to the registered instance found by getDevice, so other callers
     * see the change.
     */
    public static void replaceVolumesForXIV(XIV xiv, Collection<Volume> volumes) throws NotFoundException {
        synchronized(deviceList) {
            XIV x = getDevice(xiv);
            x.replaceVolumes(volumes);
        }
    }
    
    public static void replacePoolsForXIV(XIV xiv, Collection<Pool> pools) throws NotFoundException {
        synchronized(deviceList) {
            XIV x = getDevice(xiv);
            x.replacePools(pools);
        }
    }
    
    /**
     * Works as an upsert keyed by XIV equality. If an equal device is already registered,
     * addDevice keeps that device, the lookup below fetches it, and the new pools and volumes
     * replace its old ones, while the newly built XIV is dropped. If not, the new XIV itself is
     * registered and filled.
     */
    public static void addOrUpdateAllXIVInformation(Configuration config, Collection<Pool> pools, Collection<Volume> volumes) {
        XIV xiv = new XIV(config);
        synchronized(deviceList) {
            addDevice(xiv);
            // This lookup is needed because after addDevice the local xiv may not be the
            // registered instance, and updates to it would be lost.
            xiv = deviceList.get(deviceList.indexOf(xiv));
            xiv.replacePools(pools);
            xiv.replaceVolumes(volumes);
        }
    }
    
    public static Volume getVolumeByID(XIV xiv, String volumeID) throws NotFoundException {
        synchronized(deviceList) {
            XIV x = getDevice(xiv);
            Volume vol = x.getVolume(volumeID);
            if (vol != null) {
            	return vol;
            } else {
            	throw new NotFoundException();
            }
        }
    }
    
    /**
     * Throws NotFoundException both when no device has the serial number and when that device has
     * no volume with the name. The final throw is reached only after the loop finds no match.
     */
    public static Volume getVolumeBySerialAndName(String serial, String volumeName) throws NotFoundException {
        synchronized(deviceList) {
            XIV x = getDeviceBySerialNumber(serial);
            for (Volume v : x.getVolumes()) {
                if (v.getName().equals(volumeName)) {
                    return v;
                }
            }
        }
        throw new NotFoundException();
    }
    
    public static void removeVolumeByID(XIV xiv, String volumeID) throws NotFoundException {
        synchronized(deviceList) {
            XIV x = getDevice(xiv);
            x.removeVolume(volumeID);
        }
    }
}
