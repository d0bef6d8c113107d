package com.ibm.csm.server.hw.svc;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.svc.SVCCluster;
import com.ibm.csm.common.hw.base.svc.SVCIOGroup;
import com.ibm.csm.common.hw.base.svc.SVCVDisk;
import com.ibm.csm.common.hw.ec.svc.SVCElementHelper;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.DeviceMemoryMap;
import com.ibm.csm.server.hw.DeviceNotFoundException;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.svc.db.ClusterServerMapping;
import com.ibm.csm.server.hw.svc.db.ServerMappingHelper;
import com.ibm.csm.server.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates a mapping of hardware devices associated with a hardware client.
 */
public class SVCMemoryMap extends DeviceMemoryMap {
	/** SVC Memory Map Class */
	private static final String CLASS = SVCMemoryMap.class.getCanonicalName();
	
	/** SVC Cluster list mappings to build a mapping structure */
	private List<SVCCluster> clusterList = new ArrayList<SVCCluster>();
		
	/** Default map table size to use to track volumes */
	private static final int DEFAULT_VOLUME_MAPPING_TABLE_SIZE = 1024;

	/** Map of a Volume Size to a given volume UID */
	private static final Map<String, Long> volumeSizeMapping = new Hashtable<String, Long>(DEFAULT_VOLUME_MAPPING_TABLE_SIZE);

	/** 
	 * Reference to the hardwareClient this memory map is associated with
	 */
	private final HardwareClient hardwareClient;
	
	/**
	 * Creates a new SVCMemoryMap for a given hardware client.
	 * 
	 * @param hwClient a reference to the hardwareclient this map is associated to.
	 */
	public SVCMemoryMap(HardwareClient hwClient) {
		if (hwClient == null)
			throw new IllegalArgumentException("HardwareClient cannot be null.");
		
		hardwareClient = hwClient;
	}
	
	/**
	 * Checks whether the memory map contains a given cluster.
	 * 
	 * @param cluster the cluster to check if is being mapped.
	 * 
	 * @return whether the device is mapped.
	 */
	public boolean containsDevice(SVCCluster cluster) {
		// clusterList is guarded by its own monitor, which is separate from the instance monitor
		// held by addIOGroup.
		synchronized (clusterList) {
			return clusterList.contains(cluster);
		}
	}
	
	/**
	 * Adds a cluster to be tracked. 
	 * 
	 * @param cluster the cluster to add
	 */
	public void addDevice(SVCCluster cluster) {
		// The base class is updated before the duplicate check, so it is called even when the
		// cluster is already tracked.
		super.addDevice(cluster.getName());
		
		synchronized (clusterList) {
			if (clusterList.contains(cluster) == false) {
				clusterList.add(cluster);
				// The IO group list is reset only on the first add. Any IO groups the caller's
				// cluster already held are dropped, so IO groups must be added afterwards through
				// addIOGroup.
				cluster.setIOGroups(new ArrayList<SVCIOGroup>());  
			}
		}
	}
		
	/**
	 * Removes a given cluster and any underlying devices.
	 * 
	 * @param cluster the cluster to remove mapping.
	 */
	public void removeDevice(SVCCluster cluster) {
		// The base class is updated first. Removing a cluster that is not in clusterList leaves
		// the list unchanged.
		super.removeDevice(cluster.getName());
		
		synchronized (clusterList) {
			clusterList.remove(cluster);
		}
	}
	
	/**
	 * Adds an IO Group as part of an existing cluster.
	 * 
	 * @param cluster the cluster to add an ioGroup to.
	 * @param ioGroup the ioGroup to add.
	 * 
	 * @throws DeviceNotFoundException thrown if a device is not found. 
	 */
	public synchronized void addIOGroup(SVCCluster cluster, SVCIOGroup ioGroup) throws DeviceNotFoundException {
		// Throws DeviceNotFoundException if the cluster was never added with addDevice.
		SVCCluster localCluster = getLocalReference(cluster);
		
		if (localCluster.hasIOGroup(ioGroup)) {
			return;
		}
		
		localCluster.getIOGroups().add(ioGroup);
	}
	
	/**
	 * Checks whether a given IO Group is tracked.
	 * 
	 * @param cluster the cluster to verify if IO Group is tracked.
	 * @param ioGroup the IO Group to check.
	 * @return whether the IO Group is tracked.
	 * 
	 * @throws DeviceNotFoundException thrown if a device is not found. 
	 */
	public boolean containsIOGroup(SVCCluster cluster, SVCIOGroup ioGroup) throws DeviceNotFoundException {
		SVCCluster localCluster = getLocalReference(cluster);
		return localCluster.hasIOGroup(ioGroup);
	}
	
	/**
	 * Checks whether a volume is tracked in a given IO Group.
	 * 
	 * @param cluster the cluster to check.
	 * @param ioGroup the IO Group to check.
	 * @param vdisk the Volume to check.
	 * @return whether the Volume is tracked.
	 * 
	 * @throws DeviceNotFoundException thrown if a device is not found.
	 */
	public boolean containsVolume(SVCCluster cluster, SVCIOGroup ioGroup, SVCVDisk vdisk) throws DeviceNotFoundException {
		SVCCluster localCluster = getLocalReference(cluster);
		
		// IO groups are matched here by name, while addIOGroup checks with hasIOGroup.
		SVCIOGroup localIOGroup = localCluster.getIOGroupByName(ioGroup.getName());
		
		if (localIOGroup == null) {
			throw new DeviceNotFoundException("Could not find IO Group " + ioGroup.getName() + " on " + cluster.getName());
		}
		
		return localIOGroup.containsVDisk(vdisk);
	}
	
	/**
	 * Adds a volume to a given IO Group.
	 * 
	 * @param cluster the cluster to check.
	 * @param ioGroup the IO Group to add Volume.
	 * @param vdisk the Volume to add.
	 * 
	 * @throws DeviceNotFoundException thrown if a device is not found.
	 */
	public void addVolume(SVCCluster cluster, SVCIOGroup ioGroup, SVCVDisk vdisk) throws DeviceNotFoundException {
		SVCCluster localCluster = getLocalReference(cluster);
		
		SVCIOGroup localIOGroup = localCluster.getIOGroupByName(ioGroup.getName());
		
		if (localIOGroup == null) {
			throw new DeviceNotFoundException("Could not find IO Group " + ioGroup.getName() + " on " + cluster.getName());
		}
		
		Collection vdisks = localIOGroup.getVDisks();
		
		// Duplicates are judged by equals, so adding the same volume twice leaves one entry.
		if (vdisks.contains(vdisk)) {
			return;
		}
		
		vdisks.add(vdisk);
	}
	
	/**
	 * Gets the local reference from the map.
	 * 
	 * @param cluster the cluster to look up.
	 * @return the copy of the cluster.
	 * @throws DeviceNotFoundException thrown if a device is not found.
	 */
	protected SVCCluster getLocalReference(SVCCluster cluster) throws DeviceNotFoundException {
		
		synchronized (clusterList) {
			Iterator<SVCCluster> localClusters = clusterList.iterator();
			while (localClusters.hasNext()) {
				SVCCluster localCluster = localClusters.next();
				// Matching uses equals, but the stored instance is returned. Later IO group and
				// volume changes land on that stored copy, not on the caller's object.
				if (localCluster.equals(cluster)) {
					return localCluster;
				}
			}
		}
		
		throw new DeviceNotFoundException("Cluster " + cluster.getName() + " was not found.");
	}
	
	/**
	 * Get the Cluster Name by using the cluster Identifier/Alias.
	 * 
	 * @param clusterID cluster identifier/alias
	 * 
	 * @return the nickname of the cluster element
	 * 
	 * @throws ClusterNotFoundException if no cluster matches the identifier
	 */
	public static String getClusterNameByIDAlias(String clusterID) throws ClusterNotFoundException {
		final String METHOD = "getClusterNameByIDAlias";
		Log.entry(CLASS, METHOD, "clusterID = " + clusterID);
			
		Element clusterElement = getClusterElementByID(clusterID);
			
		Log.exit(CLASS, METHOD, clusterElement.getNickname());
		return clusterElement.getNickname();						
	}		
	
	/**
	 * Get Cluster Element by cluster identifier/alias
	 * 
	 * @param clusterID cluster identifier/alias
	 * 
	 * @return the cluster element
	 * 
	 * @throws ClusterNotFoundException if no cluster matches the identifier
	 */
	public static Element getClusterElementByID(String clusterID) throws ClusterNotFoundException {
		final String METHOD = "getClusterElementByID";
		Log.entry(CLASS, METHOD, "clusterID = " + clusterID);

		// create the SVCElementHelper object
		SVCElementHelper helper = new SVCElementHelper(ECMgr.getInstance());

		Element clusterElement = null;
		try {
			clusterElement = helper.getClusterElementByIDAlias(clusterID);
		}
		catch (CSMException ex) {
			Log.exception(CLASS, METHOD, ex);
		}
		
		if (clusterElement == null) throw new ClusterNotFoundException(clusterID);
		else {
			Log.exit(CLASS, METHOD, clusterElement);
			return clusterElement;
		}
	}

	/**
	 * Get the Cluster Alias by using the cluster Name
	 * 
	 * @param clusterName the cluster name
	 * 
	 * @return the ID alias of the cluster element
	 * 
	 * @throws ClusterNotFoundException if no cluster matches the name
	 */
	public static String getClusterIDByName(String clusterName) throws ClusterNotFoundException {
		final String METHOD = "getClusterIDByName";
		Log.entry(CLASS, METHOD, "clusterName = " + clusterName);
			
		String clusterID = SVCElementCreator.getDefault().getClusterID(getClusterElementByName(clusterName));
			
		Log.exit(CLASS, METHOD, clusterID);
		return clusterID;	
	}
	
	/**
	 * Get Cluster Element by cluster Name
	 * 
	 * @param clusterName the cluster name
	 * 
	 * @return the cluster element
	 * 
	 * @throws ClusterNotFoundException if no cluster matches the name
	 */
	public static Element getClusterElementByName(String clusterName) throws ClusterNotFoundException {		
		final String METHOD = "getClusterElementByName";
		Log.entry(CLASS, METHOD, "clusterName = " + clusterName);
		
		// create the SVCElementHelper object
		SVCElementHelper helper = new SVCElementHelper(ECMgr.getInstance(), clusterName);
		
		Element clusterElement = null;
		try {
			clusterElement = helper.getClusterElement();		
		}
		catch (CSMException ex) {			
			Log.exception(CLASS, METHOD, ex);
		}
			
		if (clusterElement == null) throw new ClusterNotFoundException(clusterName);
		else {
			Log.exit(CLASS, METHOD, clusterElement);
			return clusterElement;	
		}
	}
		
	/**
	 * Method to get the cluster element by using Name or the cluster Alias
	 * @param clusterNameOrID the cluster name or the cluster Alias
	 * @return Object Element
	 * @throws ClusterNotFoundException if no cluster matches the name or the alias
	 */
	public static Element getClusterElementByNameOrID(String clusterNameOrID) throws ClusterNotFoundException {
		final String METHOD = "getClusterElementByNameOrID";
		Log.entry(CLASS, METHOD, "clusterNameOrID = " + clusterNameOrID);
				
		Element clusterElement = null;
		// Name lookup is tried first. If both lookups fail, the ClusterNotFoundException from the
		// alias lookup propagates, so clusterElement is never null on return.
		try {
			// get the cluster element using the cluster Name
			clusterElement = getClusterElementByName(clusterNameOrID);
		}
		catch (ClusterNotFoundException cnfe) {
			// try to get the cluster element using the cluster Alias
			clusterElement = getClusterElementByID(clusterNameOrID);		    
		}
		
		Log.exit(CLASS, METHOD, (clusterElement == null ? "(null)" : clusterElement.getNickname()));
		return clusterElement;		
	}
			
	/**
	 * Gets a Volume size mapping for a given volume identifier.
	 *  
	 * @param volumeIdentifier the volume identifier
	 * @return the stored volume size, or null if no size is stored in the table.
	 */
	public static Long getVolumeSize(String volumeIdentifier) {
		// A null volumeIdentifier throws NullPointerException here rather than returning null.
		return volumeSizeMapping.get(volumeIdentifier);
	}
	
	/**
	 * Sets the volume size mapping for a given volume identifier.
	 *  
	 * @param volumeIdentifier the volume identifier
	 * @param size the volume size
	 */
	public static void setVolumeSize(String volumeIdentifier, long size) {
		// A null volumeIdentifier throws NullPointerException. A later size for the same
		// identifier replaces the earlier one.
		volumeSizeMapping.put(volumeIdentifier, size);
	}

	/**
	 * If no devices in memory, add the clusters associated with this server to memory.
	 */
	@Override
	public String[] getAllDevices() {
		String[] allKnownDevices = super.getAllDevices();
		// The server mappings are consulted only when the base class knows no devices. Once any
		// device is known, its list is returned as is.
		if (allKnownDevices.length != 0) {
			return allKnownDevices;
		}

		List<ClusterServerMapping> mappings = ServerMappingHelper.getClustersFromServerLocation(hardwareClient.getHardwareLocation());
		List<String> deviceNames = new ArrayList<String>();
		// Each mapped cluster is registered through the base class addDevice(String, Boolean)
		// overload. If there are no mappings, an empty array is returned and the next call repeats
		// the lookup.
		for (ClusterServerMapping mapping : mappings) {
			deviceNames.add(mapping.getClusterName());
			addDevice(mapping.getClusterName(), Boolean.FALSE);
		}

		// The result is built from the mappings, so a cluster name mapped twice appears twice.
		return deviceNames.toArray(new String[] {});
	}
}
