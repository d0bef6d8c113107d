/*
 * Limits the storage systems and IO groups offered for each role of an SVC session, falling back
 * to the MMFilter logic when it has nothing specific to go on. setParameters stores the SVC
 * device-specific type in the shared information table. getStorageDevices then reads the first
 * MMSVCSequenceSpecifics from that table and picks clusters by role and driver type. getSubsystems
 * reads the sequence data from its params argument instead, and also accepts a
 * GMSVCSequenceSpecifics by copying it into an MMSVCSequenceSpecifics. When no sequence data
 * exists and the current and previous selections are on the same device, it offers only the
 * previous volume's IO group.
 */
package com.ibm.storage.csm.gui.filter;

import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.results.query.GMSVCSequenceSpecifics;
import com.ibm.csm.common.results.query.MMSVCSequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.system.CSMSystem;

import java.util.ArrayList;
import java.util.Hashtable;

public class SVCMMFilter extends MMFilter {

	@Override
	public void setParameters(Hashtable<String, Object> parameters) {
		super.setParameters(parameters);
		// This runs after the super call, so it replaces any devicetype the parent stored.
		information.put("devicetype", SVCECConstants.deviceSpecificTypeConstant());
	}
	
	/**
	 * This method returns a list of Storage subsystems that can be displayed in a tree structure
	 */
	@Override
	public StorageSystem[] getStorageDevices() {
		log.entry("getStorageDevices()");
		String currentRole = (String) information.get("role");
		// Only the first MMSVCSequenceSpecifics in the array is used and other entries are
		// skipped. A null array simply skips the loop, which leads to the parent branch.
		SequenceSpecifics[] sequenceSpecifics = (SequenceSpecifics[]) information.get("sequence_info");
		StorageSystem[] devices = null;
		MMSVCSequenceSpecifics mmSvcSequenceSpecifics = null;
		for (int i = 0; sequenceSpecifics != null && i < sequenceSpecifics.length; i++){
			if (sequenceSpecifics[i] instanceof MMSVCSequenceSpecifics){
				mmSvcSequenceSpecifics = (MMSVCSequenceSpecifics)sequenceSpecifics[i];
				break;
			}
		}

		// Without sequence data, MMFilter's box-to-box handling picks the devices.
		if (mmSvcSequenceSpecifics == null){
			// Defer to parent since we haven't a clue what the user wants
			log.debug("getStorageDevices(Hashtable)", "No MMSVCSequenceSpecifics found - deferring to parent.");
			devices = super.getStorageDevices();
		} else if (currentRole.equalsIgnoreCase("H1")){
			log.debug("getStorageDevices(Hashtable)", "Looking at the HOST1 role.");

			// HOST1 is offered the source clusters, and the parent is used if the list is null or
			// empty.
			String[] h1Clusters = mmSvcSequenceSpecifics.getClusters();
			
			if (h1Clusters == null ||
					h1Clusters.length == 0) {
				log.debug("getStorageDevices(Hashtable)",
						"Did not find any HOST1 clusters.  Deferring to parent.");
				devices = super.getStorageDevices();
			} else {
				devices = this.getStorageDeviceInfoForClusters(h1Clusters);
			}
		} else {
			log.debug("getStorageDevices(Hashtable)", "Looking at the HOST2 role.");
			// Driver type 1 is intercluster
			if (mmSvcSequenceSpecifics.getType() == 1) {
				log.debug("getStorageDevices(Hashtable)", "Found an INTERCLUSTER driver.");
				// Grab target clusters off of the object
				String[] h2Clusters = mmSvcSequenceSpecifics.getTgtClusters();

				if (h2Clusters == null ||
						h2Clusters.length == 0) {
					log.debug("getStorageDevices(Hashtable)",
							"Did not find any HOST2 clusters defined.  Deferring to parent.");
					devices = super.getStorageDevices();
				} else {
					devices = this.getStorageDeviceInfoForClusters(h2Clusters);
				}

			// Driver type 2 is intracluster
			} else if (mmSvcSequenceSpecifics.getType() == 2) {
				log.debug("getStorageDevices(Hashtable)", "Found an INTRACLUSTER driver.");

				// For an intracluster driver, both roles live on the same clusters, so the later
				// role gets the HOST1 cluster list again.
				String[] h1Clusters = mmSvcSequenceSpecifics.getClusters();
				if (h1Clusters == null ||
						h1Clusters.length == 0) {
					
					log.debug("getStorageDevices(Hashtable)",
							"Did not find any HOST1 clusters defined.  Deferring to parent.");
					devices = super.getStorageDevices();
				} else {
					devices = this.getStorageDeviceInfoForClusters(h1Clusters);
				}
				
			} else {
				// Driver types other than 1 and 2 are logged and handed to the parent unchanged.
				log.warn("getStorageDevices(Hashtable)",
				"Unknown driver type found in the MMSVCSequenceSpecifics object: " +
				mmSvcSequenceSpecifics.getTypeStr(mmSvcSequenceSpecifics.getType()));
				
				log.debug("getStorageDevices(Hashtable)", "Deferring to parent.");
				devices = super.getStorageDevices();
			}

		}

		log.exit("getStorageDevices()");
		return devices;
	}

	/**
	 * Resolves each cluster id through the hardware manager, keeping input order and dropping
	 * unknown ids. For example, ids [A, B, C] where B is unknown give [devA, devC]. If none
	 * resolve, it returns an empty array rather than null, so callers do not fall back to the
	 * parent.
	 */
	private StorageSystem[] getStorageDeviceInfoForClusters(String[] clusters){
		log.entry("getStorageDevicesInfoForClusters(String[])");
		ArrayList<StorageSystem> clusterList = new ArrayList<StorageSystem>();
		int fetched = 0;

		for (int i = 0; i < clusters.length; i++){
			log.debug("getStorageDevicesInfoForClusters(Hashtable)",
					"Fetching " + clusters[i]);
			StorageSystem clusterDevice = CSMSystem.getHWManager().getStorageSystem(clusters[i]);

			if (clusterDevice != null) {
				clusterList.add(clusterDevice);
				fetched++;
			}
		}
		
		// fetched always equals clusterList.size(). An empty result is only logged, not treated as
		// an error.
		if (fetched == 0) {
			log.warn("getStorageDevicesInfoForClusters(Hashtable)",
					"Didn't fetch any clusters from the storage subsystem.");
		}

		StorageSystem[] devices = clusterList.toArray(
				new StorageSystem[clusterList.size()]);

		log.exit("getStorageDevicesInfoForClusters(String[])");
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
		
		String role = (String) information.get("role");
		String currDevice = (String) information.get(role);
		String previousRole = getPreviousRole();
		if (previousRole == null ||
				previousRole.equals("")) {
			log.error("getSubsystems(Hashtable)", "Previous role is not defined.  Current role is: " + role);
			// Replacing a missing role with "" keeps the params lookup below from passing a null
			// key, which Hashtable rejects with a NullPointerException.
			previousRole = "";
		}

		String previousDevice = (String) params.get(previousRole);
		MMSVCSequenceSpecifics mmSvcSequenceSpecifics = null;
		// The sequence data comes from params here, not from the information table used by
		// getStorageDevices.
		SequenceSpecifics[] sequenceSpecifics = (SequenceSpecifics[]) params.get("sequence_info");
		for (int i = 0; sequenceSpecifics != null && i < sequenceSpecifics.length; i++){
			if (sequenceSpecifics[i] instanceof MMSVCSequenceSpecifics){
				mmSvcSequenceSpecifics = (MMSVCSequenceSpecifics)sequenceSpecifics[i];
				break;
			} else if (sequenceSpecifics[i] instanceof GMSVCSequenceSpecifics) {
				// The GM specifics are copied field by field into an MM object, so the rest of the
				// method treats both kinds alike. The first entry of either kind wins.
				GMSVCSequenceSpecifics gmsvcseq = (GMSVCSequenceSpecifics)
						sequenceSpecifics[i];
				
				// Construct the MM object
				mmSvcSequenceSpecifics =
					new MMSVCSequenceSpecifics(
							gmsvcseq.getType(),
							gmsvcseq.getClusters(),
							gmsvcseq.getTgtClusters(),
							gmsvcseq.getIoGroup(),
							gmsvcseq.getCgName());
				
				break;
			}
		}

		if (mmSvcSequenceSpecifics != null){
			String iogroup = null;

			// Driver type 2 is intracluster
			if (mmSvcSequenceSpecifics.getType() == 2){
				log.debug("getSubsystems(Hashtable)", "Found INTRACLUSTER driver type.");

				// Save iogroup name
				iogroup = mmSvcSequenceSpecifics.getIoGroup();

				// Don't allow anything but the same iogroup when the
				// driver type is intracluster.
				if (previousDevice != null && ElementIdUtils.isSubsystemId(previousDevice)){
					log.error("getSubsystems(Hashtable)", "The previous role only selected an IOGROUP.  Cannot match to the same IOGROUP as it will fail.");
					result = new GUIXMLResult("IWNG3501E", new String[0]);
					return result;
				}
			// Driver type 1 is intercluster
			} else if (mmSvcSequenceSpecifics.getType() == 1) {
				// Anything is allowed for INTERCLUSTER
				log.debug("getSubsystems(Hashtable)", "Found an INTERCLUSTER driver type.");
			} else {
				// Unknown driver type - allow the same things as INTERCLUSTER
				log.warn("getSubsystems(Hashtable)",
						"Unknown driver type of: " +
						mmSvcSequenceSpecifics.getTypeStr(mmSvcSequenceSpecifics.getType()));
			}

			// Retrieve the information requested
			String clusterKey = ElementIdUtils.getDeviceId(currDevice);
            // The device is resolved from the current role's selection, not from the previous one.
            StorageSystem device = CSMSystem.getHWManager().getStorageSystem(clusterKey);
            
            // The result switches to the IWNG3003E message, with the missing cluster key as its
            // insert, and no XML data is set.
            if (device == null){
            	log.error("getSubsystems(Hashtable)", clusterKey + " was not found.");
            	result.setMsgKey("IWNG3003E");
            	result.setInserts(new String[] {clusterKey});
            } else {
            	if (iogroup != null) {
            		// Create the iogroup string to include the cluster name
            		// so it can get an XML list only for the iogroup that is
            		// specified in MMSVCSequenceSpecifics.
            		String[] devIdParts = mmSvcSequenceSpecifics.getClusters()[0].split(":");
            		String iogroupId = devIdParts[0] + ":IOGROUP:" + devIdParts[2] + ":" + iogroup;
            		result.setXMLData(device.subsystemsToXML(new String[] { iogroupId }));

            	} else {
            		// Retrieve all of the subsystems
            		result.setXMLData(device.getSubsystemsAsXML());
            	}
            }
		} else {
			log.debug("getSubsystems(Hashtable)", "No sequence specifics returned");
			
			// When the current and previous devices are the same box, only
			// the IOGROUP of the previously selected volume can be offered.
			
			if (previousRole != null && 
					! previousRole.equals("")) {
				
				// Device ids are compared case-insensitively. Only a match counts as the same box,
				// which is the case that needs the IO group restriction.
				if (ElementIdUtils.getDeviceId(currDevice).equalsIgnoreCase(
						ElementIdUtils.getDeviceId(previousDevice))) {
					
					String iogroup = null;
					
					// A subsystem id gives the IWNG3501E error result, a volume id gives its IO
					// group, and anything else leaves iogroup null. In that last case, result
					// stays the IWNG3500I object created at the start.
					if (ElementIdUtils.isSubsystemId(previousDevice)) {
						log.error("getSubsystems(Hashtable)", "The previous role only selected an IOGROUP.  Cannot match to the same IOGROUP as it will fail.");
						result = new GUIXMLResult("IWNG3501E", new String[0]);
					} else if (ElementIdUtils.isVolumeId(previousDevice)) {
						iogroup = ElementIdUtils.getSubsystemIdFromVolumeId(previousDevice);
					} else {
						log.error("getSubsystems(Hashtable)",
								"PreviousDevice '" + previousDevice +
								"' is neither a subsystem nor volume id.");
						iogroup = null;
					}
					log.debug("getSubsystems(Hashtable)", "iogroup = "+iogroup);
					
					if (iogroup != null) {
						// previousDevice's id matches the current device's id here, so either one
						// names the same box.
						String deviceId = ElementIdUtils.getDeviceId(previousDevice);
						StorageSystem device = CSMSystem.getHWManager().getStorageSystem(deviceId);
						if (device == null) {
							log.error("getSubsystems(Hashtable)",
									"Could not find storage device " +
									deviceId +
									"!  Deferring to parent.");
							
							result = super.getSubsystems(params);
						} else {
							log.debug("getSubsystems(Hashtable)",
									"Found an intracluster attempt - " +
									"must be the same IOGROUP...");							
							// A fresh result replaces the initial one so that only this IO group's
							// XML is returned.
							result = new GUIXMLResult("IWNG3500I", new String[0]);									
							result.setXMLData(device.subsystemsToXML(new String[] { iogroup }));
						}						
					}
				} else {
					log.debug("getSubsystems(Hashtable)", ElementIdUtils.getDeviceId(currDevice) + ", and " + ElementIdUtils.getDeviceId((String) params.get(previousRole)));
					// Different boxes need no restriction, so the parent builds the list.
					result = super.getSubsystems(params);
				}
			} else {
				log.error("getSubsystems(Hashtable)",
						"No previous role could be found... " +
						"weird - will call parent to handle.");
				result = super.getSubsystems(params);
			}
		}

		// Every other path assigns a non-null object, so result is null only when a parent call
		// returned null. In that case all IO groups of the current device are listed instead.
		if (result == null){
			// No result yet - fall back to all IOGROUPS of the current device,
			// or defer to parent if that device can't be found.
			log.debug("getSubsystems(Hashtable)", "The devices are not the same or we are not looking at HOST 2");

			StorageSystem device =
				CSMSystem.getHWManager().getStorageSystem(
						ElementIdUtils.getDeviceId(currDevice));

			if (device != null) {
				log.debug("getSubsystems(Hashtable)",
				"Retrieving IOGROUPS from device...");
				
				result = new GUIXMLResult("IWNG3500I", new String[0]);
				result.setXMLData(device.getSubsystemsAsXML());
				
			} else {
				log.error("getSubsystems(Hashtable)",
						"Couldn't find device " +
						ElementIdUtils.getDeviceId(previousDevice));
				
				log.error("getSubsystems(Hashtable)",
						"deferring decision to parent...");
				// If the current device cannot be found, the parent is asked a second time.
				result = super.getSubsystems(params);
			}
		}

		log.exit("getSubsystem(Hashtable)");
		return result;
	}
	
}
