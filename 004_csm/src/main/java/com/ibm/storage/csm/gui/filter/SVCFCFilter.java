package com.ibm.storage.csm.gui.filter;

import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.hw.results.HWQueryResult;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.Session;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * SVC filter. H1 is limited to the systems already in the session; later roles get only the device
 * chosen for the previous role.
 */
public class SVCFCFilter extends FCFilter {

	@Override
	public void setParameters(Hashtable<String, Object> parameters) {
		super.setParameters(parameters);
		// This runs after super.setParameters, so it replaces any devicetype the parent stored.
		information.put("devicetype", SVCECConstants.deviceSpecificTypeConstant());
	}



	@Override
	public StorageSystem[] getStorageDevices() {
		log.entry("getStorageDevices");

		// On the HOST1 side, restrict the storage systems shown to those
		// already associated with the session.  On the other roles, only
		// the device chosen for the previous role is offered.

		String role = (String) information.get("role");
		Session session = (Session) information.get("session");
		StorageSystem[] devices = null;

		if (role.equalsIgnoreCase("H1")) {
			// Determine what we're supposed to use
			HWQueryResult hwResult = StorageDeviceHandler.getSystems(session.getSessionName());

			if (hwResult.getResultType() != 0) {
				log.error("getStorageDevices",
				"Query for storage devices associated with session returned an error, returning all SVC devices");
				devices = CSMSystem.getHWManager().getAllSVCStorageSystems();
			}

			// A session with no element ids, whether null or empty, offers every SVC system rather
			// than an empty list.
			if (hwResult.getElementIDs() == null ||
					hwResult.getElementIDs().length == 0) {
				// No devices are in the session right now - just return all of the SVC storage systems
				log.debug("getStorageDevices",
				"no storage devices are currently in the session, return all devices");
				devices = CSMSystem.getHWManager().getAllSVCStorageSystems();

			} else {
				// Get the devices that are in the session
				String[] deviceIds = hwResult.getElementIDs();
				StringBuffer foundDevices = new StringBuffer ("Found devices in session: ");
				// One entry per returned id that is still known, in the same order, looked up one at a time.
				devices = new StorageSystem[deviceIds.length];
				int found = 0;

				for (int i = 0; i < deviceIds.length; i++) {
					StorageSystem dev = CSMSystem.getHWManager().getStorageSystem(deviceIds[i]);
					if (dev == null) {
						log.debug("getStorageDevices", "Device not found: " + deviceIds[i]);
						continue;
					}

					// The separator goes before every name but the first, giving e.g. "Found
					// devices in session: a, b".
					if (found != 0) foundDevices.append(", ");
					foundDevices.append(dev.getName());
					devices[found++] = dev;
				}
				devices = Arrays.copyOf(devices, found);

				log.debug("getStorageDevices", foundDevices.toString());
			}
		} else {
			// Get the previous device
			String previousDevice = ElementIdUtils.getDeviceId(
					(String) information.get(getPreviousRole()));
			log.debug("getStorageDevices(Hashtable)",
					"Previous device is " + previousDevice);

			// A missing or empty previous selection falls back to all SVC systems.
			if (previousDevice == null ||
					previousDevice.equalsIgnoreCase("")) {

				log.error("getStorageDevices()",
						"Previous device was null, returning all SVC devices");
				devices = CSMSystem.getHWManager().getAllSVCStorageSystems();

			} else {
				StorageSystem dev = CSMSystem.getHWManager().getStorageSystem(
						previousDevice);
				
				if (dev != null) {
					// A single-element array forces this role onto exactly the previous role's
					// device.
					devices = new StorageSystem[] {dev};
					
				} else {
					log.error("getStorageDevices()",
							"Previous device was not found, returning all SVC devices");
					devices = CSMSystem.getHWManager().getAllSVCStorageSystems();
				}
			}
		}
	
		return devices;
	}


	/**
	 * Retrieves a list of subsystems that meet the criteria from the client
	 * and converts them into an XML format that can be read by the client.
	 * 
	 * @return An XML document that lists the containers devices
	 */
	@Override
	public GUIXMLResult getSubsystems(Hashtable<String, Object> params) {
		log.entry("getSubsystems(Hashtable)");
		log.debug("getSubsystems(Hashtable)", paramsToString(params));
		GUIXMLResult result = new GUIXMLResult("IWNG3500I", new String[0]);

		// The list of IOGROUPS is only restricted when the previous two
		// roles selected the same IOGROUP; in that case only that IOGROUP
		// is offered.  Everything else is handled by the parent.

		String previousRole = getPreviousRole();
		if (previousRole != "H1") {

			// The IOGROUP comparison needs the role before the previous one as well. If that role
			// is not defined, the parent decides.
			String pentultimateRole = getPreviousRole(previousRole);
			if (pentultimateRole == null) {
				log.error("getSubsystems(Hashtable)",
						"Pentultimate role is not defined, defering to parent");
				result = super.getSubsystems(params);
			
			} else {
				// Both selections are read from params, not information, and each is reduced from
				// a volume id to its subsystem id before comparing.
				String previousIOGroup = ((String) params.get(previousRole));
				previousIOGroup = ElementIdUtils.getSubsystemIdFromVolumeId(
						previousIOGroup);
				String pentultimateIOGroup = ((String) params.get(pentultimateRole));
				pentultimateIOGroup = ElementIdUtils.getSubsystemIdFromVolumeId(
						pentultimateIOGroup);
	
				if (previousIOGroup.equals(pentultimateIOGroup)) {
					String role = (String) information.get("role");
					String currDevice = (String) information.get(role);
					// Obtain the cluster name from the currDevice
					String clusterKey = ElementIdUtils.getDeviceId(currDevice);
		            // The offered IOGROUP is listed from the device of the current role's
		            // selection.
		            StorageSystem device = CSMSystem.getHWManager().getStorageSystem(clusterKey);
	
		            result.setXMLData(device.subsystemsToXML(
		            		new String[] {previousIOGroup}));
					
				} else {
					// They didn't match - therefore we don't need special processing 
					// for this one.  Defer to parent method to complete processing.
					result = super.getSubsystems(params);
				}
			}

		} else {
			// Doesn't apply if it's cluster to cluster, so punt to parent
			result = super.getSubsystems(params);
		}

		log.exit("getSubsystem(Hashtable)");
		return result;
	}

	/**
	 * Retrieves the volumes for the given key, using this filter's
	 * information, in an XML format that can be handled by the caller.
	 * 
	 * @param key The key of the element whose volumes are requested
	 * @param client The client making the request
	 * @return An XML document that lists the volumes
	 */
	@Override
	public GUIXMLResult getVolumes(String key, ClientProcessor client) {
		// Uses the filter's own information rather than per-call parameters.
		return getVolumes(information, key, client);
	}

}
