/*
 * Stand-in for the PST copier daemon library (outside code): the devices the daemon serves, by
 * device ID.
 */
package com.ibm.storage.ess.et.sldt;

import com.ibm.storage.ess.et.sldt.entity.DS8KDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SLDTDaemonDeviceManager {

	private final Map<String, DS8KDevice> devices = new LinkedHashMap<String, DS8KDevice>();

	SLDTDaemonDeviceManager() {
	}

	/** Adds the devices; one already known under its device ID is replaced. */
	public synchronized void addDeviceList(List<DS8KDevice> list) {
		for (DS8KDevice device : list) {
			if (device.getDeviceId() == null) {
				throw new IllegalArgumentException("Device without device ID: " + device);
			}
			devices.put(device.getDeviceId(), device);
		}
	}

	public synchronized void removeDevice(String deviceId) {
		devices.remove(deviceId);
	}

	synchronized List<DS8KDevice> getDevices() {
		return new ArrayList<DS8KDevice>(devices.values());
	}
}
