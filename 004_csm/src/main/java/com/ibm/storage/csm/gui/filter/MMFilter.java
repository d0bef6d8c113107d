package com.ibm.storage.csm.gui.filter;

import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.Session;
import com.ibm.storage.csm.system.SessionOptionsHandler;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Metro Mirror filter. H1 is left to the parent. For a later role whose previous selection was a
 * whole device, only devices of that device's family are offered, minus the previous device
 * itself.
 */
public class MMFilter extends Filter {

	/**
	 * Returns a list of StorageSystem objects that can be used for the 'devices'
	 * attribute of the build information tree.
	 */
	@Override
	public StorageSystem[] getStorageDevices() {
		String METHOD = "getStorageDevices";
		log.entry(METHOD);
		StorageSystem[] devices = null;
		String currRole = (String) information.get("role");
		Session session = (Session) information.get("session");
		String previousRole = getPreviousRole();
		String previousDeviceId = null;
		boolean isBoxToBoxMatching = false;
		ArrayList<StorageSystem> devicesOkayToUse = new ArrayList<StorageSystem>();

		// Every role other than H1 is treated as the second side and is keyed off the previous
		// role's selection.
		if (currRole.equalsIgnoreCase("H1")) {

			if (SessionOptionsHandler.isManagedWithHyperswap(session)) {
				log.debug(METHOD, "Session is managed with Hyperswap, restricting to ESS/DS");
				// This is set before deferring to the parent, so the restriction is already in
				// information when the parent call runs.
				information.put("devicetype", ESSECConstants.deviceTypeConstant());
			}

			log.debug(METHOD, "looking at HOST1 - deferring to parent.");
			// Defer to parent class for obtaining things
			devices = super.getStorageDevices();

		} else {
			// Looking at the HOST2 role - determine if we're managing the
			// same box as previous (box to box).  If so, the previous device
			// must not be offered again.
			previousDeviceId = (String) information.get(previousRole);

			// Box-to-box applies only when the previous selection is a device id; a volume or
			// subsystem selection goes to the parent.
			if (ElementIdUtils.isDeviceId(previousDeviceId)) {
				log.debug(METHOD, "Box-to-box matching with " + previousDeviceId);
				isBoxToBoxMatching = true;

				// The previous device's family picks the list. Anything that is neither SVC nor
				// XIV is treated as ESS/DS.
				if (SVCUtils.isSVCEntity(previousDeviceId)) {
					devices = CSMSystem.getHWManager().getAllSVCStorageSystems();
				} else if (XIVUtils.isXIVEntity(previousDeviceId)) {
					devices = CSMSystem.getHWManager().getAllXIVStorageSystems();
				} else {
					devices = CSMSystem.getHWManager().getAllESSDSStorageSystems();
				}
			} else {
				log.debug(METHOD, "Not box-to-box matching - deferring to parent.");
				// Defer to parent
				devices = super.getStorageDevices();
			}
		}

		// Iterate through the devices and prepare them for display
		
		for (StorageSystem device : devices) {
			if (isBoxToBoxMatching) {
				// The exclusion compares the device name, ignoring case, with the previous device
				// id, so it only works where the id equals the name.
				if (device.getName().equalsIgnoreCase(previousDeviceId)) {
					// Don't process.  We don't want to match against
					// ourselves since it'll just fail.
					continue;
				}
			}


			devicesOkayToUse.add(device);
		}

		// Sort the device list
		Collections.sort(devicesOkayToUse);
		
		// The sort needs StorageSystem to be Comparable. The result is always a fresh sorted
		// array, whichever branch filled it, and an empty list gives an empty array.
		devices = devicesOkayToUse.toArray(
				new StorageSystem[devicesOkayToUse.size()]);

		log.exit(METHOD);
		return devices;
	}

	/**
	 * Filters the array of StorageSystem objects by manufacturer.  Metro Mirror
	 * Failover/Failback sessions allow IBM and HTC devices, all others only IBM.
	 * 
	 * @param originalDevices The original list of StorageSystem objects
	 * @return An adjusted list of StorageSystem objects only including the allowed manufacturers.
	 */
	@Override
	public StorageSystem[] filterDevicesByManufacturer(StorageSystem[] originalDevices) {
		Session session = (Session) information.get("session");
		// The session type is matched exactly and case-sensitively. Any other type allows IBM
		// only.
		if (session.getSessionSpecificType().equals("Metro Mirror Failover/Failback")) {
			return filterDevicesByManufacturer(originalDevices, new String[] {"IBM", "HTC"});
		}
		else {
			return filterDevicesByManufacturer(originalDevices, new String[] {"IBM"});
		}

	}

}
