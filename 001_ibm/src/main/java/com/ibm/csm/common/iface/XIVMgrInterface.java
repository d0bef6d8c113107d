/*
 * Adds to the calls that all hardware managers share a listing of the connected XIV storage
 * systems, with or without their remote information, and the removal of a hardware mapping by
 * server location.
 */
package com.ibm.csm.common.iface;

import com.ibm.csm.common.iface.hw.IHwMgr;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.replication.hw.StorageSystem;
import java.util.Collection;

/**
 * The XIV hardware manager: the XIV family systems it is connected to.
 */
public interface XIVMgrInterface extends IHwMgr
{
	Collection<StorageSystem> getStorageSystems() throws CSMException;

	Collection<StorageSystem> getStorageSystemsWithRemoteInfo() throws CSMException;

	ServerMappingResult removeHardwareMapping(String serverLocation) throws CSMException;
}

