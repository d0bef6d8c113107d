package com.ibm.storage.csm.gui.filter;

import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.system.CSMSystem;

/**
 * Filter for HSIB sessions. Host 1 may be an IBM, HTC or EMC device; every other role must use a
 * device of the same vendor as the host 1 device.
 */
public class HSIBFilter extends MMFilter {

	@Override
	public StorageSystem[] filterDevicesByManufacturer(StorageSystem[] devices) {

		String role = (String) information.get("role");

		// The role code is compared exactly here. Host 1 may come from IBM, HTC or EMC.
		if (role.equals("H1")) {
			return filterDevicesByManufacturer(devices, new String[] { "IBM", "HTC", "EMC" });
		} else {
			StorageSystem previousStorageSystem = CSMSystem.getHWManager().getStorageSystem(ElementIdUtils.getDeviceId((String) information.get("H1")));
			// If the host 1 device cannot be found, every device passed in is returned without
			// vendor filtering.
			if (previousStorageSystem == null) {
				log.error("filterDevicesByManufacturer", "Previous storage system " + information.get("H1")
						+ " could not be found.  Returning all storage systems");
				return devices;
			} else {
				// Every other role only sees devices of the host 1 vendor.
				return filterDevicesByManufacturer(devices, new String[] { previousStorageSystem.getVendor() });
			}
		}

	}
}
