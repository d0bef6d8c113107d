package com.ibm.storage.csm.gui.filter;

import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.hw.results.HWQueryResult;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.Session;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * XIV filter. H1 is limited to the session's systems, and a pool session with copysets offers only
 * its pool.
 */
public class SnapFilter extends Filter {

	@Override
	public void setParameters(Hashtable<String, Object> parameters) {
		super.setParameters(parameters);
		// This runs after super.setParameters, so it replaces any devicetype the parent stored.
		information.put("devicetype", XIVECConstants.deviceSpecificTypeConstant());
	}

	/**
	 * Returns a list of StorageSystem objects that can be used for the 'devices'
	 * attribute of the build information tree.
	 */
	@Override
	public StorageSystem[] getStorageDevices() {
		String METHOD = "getStorageDevices";
		log.entry(METHOD);
		Session session = (Session) information.get("session");
		StorageSystem[] devices = null;

		// Determine what we're supposed to use
		HWQueryResult hwResult = StorageDeviceHandler.getSystems(session.getSessionName());

		// Any non-zero result type falls back to every XIV system.
		if (hwResult.getResultType() != 0) {
			log.error(METHOD, "Query for storage devices associated with session returned an error, returning all SVC devices");
			devices = CSMSystem.getHWManager().getAllXIVStorageSystems();
		} else if (hwResult.getElementIDs() == null ||
				hwResult.getElementIDs().length == 0) {
			// No devices are in the session right now - just return all of the XIV storage systems
			log.debug(METHOD, "no storage devices are currently in the session, return all devices");
			devices = CSMSystem.getHWManager().getAllXIVStorageSystems();

		} else {

			// Get the devices that are in the session
			String[] deviceIds = hwResult.getElementIDs();
			StringBuffer foundDevices = new StringBuffer ("Found devices in session: ");
			// One entry per element id that is still known, in the same order.
			devices = new StorageSystem[deviceIds.length];
			int found = 0;

			for (int i = 0; i < deviceIds.length; i++) {
				StorageSystem dev = CSMSystem.getHWManager().getStorageSystem(deviceIds[i]);
				if (dev == null) {
					log.debug(METHOD, "Device not found: " + deviceIds[i]);
					continue;
				}

				if (found != 0) {
					foundDevices.append(", ");
				}

				foundDevices.append(dev.getName());
				devices[found++] = dev;
			}
			devices = Arrays.copyOf(devices, found);

			log.debug(METHOD, foundDevices.toString());
		}

		log.exit(METHOD, "returning " + devices.length + " devices", new Object[0]);
		return devices;
	} 

	/**
	 * Retrieves a list of subsystems that meet the criteria from the client
	 * and converts them into an XML format that can be read by the client.
	 * 
	 * @param params The Hashtable of information pertaining to the information being requested
	 * @return An XML document that lists the subsystems
	 */
	@Override
	public GUIXMLResult getSubsystems(Hashtable<String, Object> params) {
		String METHOD = "getSubsystems";
		log.entry(METHOD);
		log.debug(METHOD, paramsToString(params));
		// Get the session from the params
		Session sess = (Session) params.get("session");
		// Get the pool name from the session
		String poolName = sess.getGrouping();
		// Get the HOST1 selection (system)
		String storageSystemId = (String) params.get("H1");
		GUIXMLResult result = new GUIXMLResult("IWNG9998E", null);
		// The pool path needs both a grouping and existing copysets. Otherwise a basic query runs
		// on the current role's selection.
		if(poolName != null && sess.hasCopysets()) {
			// Pools are a special case and this session has copysets
			log.debug(METHOD, "has copysets and a pool "
					+ poolName
					+ "; system ID = "
					+ storageSystemId);
			// put the pool name in the HOST1 place in the params
			params.put("H1", poolName);
			// This mutates the caller's params, so afterwards H1 holds the pool name.
			// storageSystemId was read first, so this lookup still uses the system id.
			StorageSystem storageSystem = CSMSystem.getHWManager()
				.getStorageSystem(storageSystemId);
			// Listed only for the debug log; the XML holds just the session's pool.
			String[] allPools = storageSystem.getSubsystems();
			log.debug(METHOD, "all pools = "
					+ Arrays.toString(allPools));
			// Of the pools known by the system, offer only the
			// session's pool.
			result = new GUIXMLResult("IWNG3000I",
					new String[] { sess.getSessionName() });
			result.setXMLData(storageSystem.subsystemsToXML(new String[] { poolName }));
		} else {
			// No poolName, call the super class that handles non-pool
			// functionality instead
			String role = (String) params.get("role");
			// The current role's selection is passed on as the system name.
			String storageSystemName = (String) params.get(role);
			log.debug(METHOD, "no pool storageSystemName = "
					+ storageSystemName
					+ "; id = "
					+ storageSystemId);
			result = super.basicQuery(storageSystemName, sess);
		}

		log.exit(METHOD);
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
		return getVolumes(information, key, client);
	}

}
