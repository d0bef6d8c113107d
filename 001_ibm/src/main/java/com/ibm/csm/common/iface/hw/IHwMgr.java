/*
 * Holds the calls every hardware manager shares, XIVMgrInterface among them: a query of all
 * generic paths, refreshes of configuration by server location or by storage system, removal of a
 * storage system, a site location change, and adding or updating a hardware mapping from a
 * Connection. All but the path query return a ServerMappingResult.
 */
package com.ibm.csm.common.iface.hw;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.hw.conn.Connection;

/**
 * The operations that all hardware managers share: refreshing configurations, removing storage systems, site locations and hardware mappings.
 */
public interface IHwMgr
{
	GenericPathStateResult queryAllGenericPaths() throws CSMException;

	ServerMappingResult refreshHardwareConfig(String serverLocation) throws CSMException;

	ServerMappingResult refreshHardwareConfigSynchronous(String serverLocation) throws CSMException;

	ServerMappingResult refreshStorageSystemConfig(String boxName) throws CSMException;

	/**
	 * Storage systems are named by box name here and in the calls below, except in the overload
	 * that takes a StorageSystem object.
	 */
	ServerMappingResult refreshStorageSystemConfigSynchronous(String boxName) throws CSMException;

	ServerMappingResult refreshStorageSystemConfigSynchronous(StorageSystem storageSystem) throws CSMException;

	ServerMappingResult removeStorageSystem(String boxName) throws CSMException;

	ServerMappingResult updateSiteLocationForStorageSystem(String boxName, String siteLocation) throws CSMException;

	ServerMappingResult addHardwareMapping(Connection deviceConnection) throws CSMException;

	ServerMappingResult updateHardwareMapping(Connection deviceConnection) throws CSMException;
}

