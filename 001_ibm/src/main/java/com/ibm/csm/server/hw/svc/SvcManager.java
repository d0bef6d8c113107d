package com.ibm.csm.server.hw.svc;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.svc.PathFlags;
import com.ibm.csm.common.hw.base.svc.SVCPathIdentification;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.svc.SVCPathQueryResult;
import com.ibm.csm.common.hw.results.svc.SVCServerConfigResults;
import com.ibm.csm.common.iface.SVCMgrInterface;
import com.ibm.csm.common.security.CSMSecurityException;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.hw.IHardwareManager;
import com.ibm.csm.server.log.HWLog;
import com.ibm.replication.hw.StorageSystem;

/**
 * SVCManager - Subclass from Impl. Implements SVCMgrInterface.
 * Security exceptions are rethrown; any other failure is logged and reported
 * as an internal error result.
 */
public class SvcManager extends SvcManagerImpl implements SVCMgrInterface,
CSMComponent, IHardwareManager {

	/**
	 * Query the state of all paths.
	 */
	public GenericPathStateResult queryAllGenericPaths() {
		// Security exceptions must reach the caller unchanged. The CSMSecurityException catch has
		// to stay ahead of the Throwable catch, which would otherwise turn them into an error
		// result. The method declares no throws clause, so CSMSecurityException must be unchecked.
		GenericPathStateResult result = null;
		try {
			result = super.queryAllGenericPaths();
		} catch(CSMSecurityException ce) {
			throw ce;
		} catch (Throwable t) {
			// Throwable also covers Errors. Any non-security failure, an Error included, becomes
			// the shared IWNH1215E result with an empty insert array, and the cause is kept only
			// in this log entry.
			HWLog.log.exception(this,"queryAllGenericPaths():Throwable", t);
			result = new GenericPathStateResult("IWNH1215E",
					new String[] {});
		}
		return result;
	}


	/**
	 * Query the state of the given paths.
	 */
	public SVCPathQueryResult queryPaths(SVCPathIdentification[] thePaths) {
		SVCPathQueryResult result = null;
		try {
			result = super.queryPaths(thePaths);
		} catch(CSMSecurityException ce) {
			throw ce;
		} catch (Throwable t) {
			HWLog.log.exception(this,"queryPaths(SVCPathIdentification[]):Throwable", t);
			result = new SVCPathQueryResult("IWNH1215E",
					new String[] {});
		}
		return result;
	}
	
	

	/**
	 * Run the path command described by the flags on the given path.
	 */
	public CommandResult pathCommand(PathFlags flags, SVCPathIdentification thePath) {
		CommandResult result = null;
		try {
			result = super.pathCommand(flags, thePath);
		} catch (CSMSecurityException ce) {
			throw ce;
		} catch (Throwable t) {
			HWLog.log.exception(this,"pathCommand(PathFlags,SVCPathIdentification):Throwable", t);
			result = new CommandResult("IWNH1215E",
					new String[] {});
		}
		// This logging sits after the try, so it records both a normal result and the fallback
		// error result. The query wrappers above log only failures, never their results.
		HWLog.log.message(this,"pathCommand(PathFlags,SVCPathIdentification)", result);
		return result;
	}
	
	

	/**
	 * Query the hardware mappings for the SVC.
	 */
	public SVCServerConfigResults queryHardwareMapping() {
		SVCServerConfigResults result = null;
		try {
			result = super.queryHardwareMapping();
		} catch (CSMSecurityException ce) {
			throw ce;
		} catch (Throwable t) {
			HWLog.log.exception(this,"queryHardwareMapping():Throwable", t);
			result = new SVCServerConfigResults("IWNH1215E",
					new String[] {});
		}
		return result;
	}
	
	
	/**
	 * Wrapper for adding a hardware mapping described by the deviceParms.
	 */
	public ServerMappingResult addHardwareMapping(String[] deviceParms) {
		ServerMappingResult result = null;
		try {
			result = super.addHardwareMapping(deviceParms);
		} catch (CSMSecurityException ce) {
			throw ce;
		} catch (Throwable t) {
			HWLog.log.exception(this,"addHardwareMapping(String[]):Throwable", t);
			result = new ServerMappingResult("IWNH1215E",
					new String[] {});
		}
		HWLog.log.message(this,"addHardwareMapping(String[])", result);
		return result;
	}
	

	
	/**
	 * Wrapper for updating an existing hardware mapping with the deviceParms.
	 */
	public ServerMappingResult updateHardwareMapping(String[] deviceParms) {
		ServerMappingResult result = null;
		try {
			result = super.updateHardwareMapping(deviceParms);
		} catch (CSMSecurityException ce) {
			throw ce;
		} catch (Throwable t) {
			HWLog.log.exception(this,"updateHardwareMapping(String[]):Throwable", t);
			result = new ServerMappingResult("IWNH1215E",
					new String[] {});
		}
		HWLog.log.message(this,"updateHardwareMapping(String[])", result);
		return result;
	}
	
	
	/** 
	 * Wrapper for removing the hardware mapping of a server location.
	 * returns a ServerMapping result
	 */
	public ServerMappingResult removeHardwareMapping(String serverLocation) {
		ServerMappingResult result = null;
		try {
			result = super.removeHardwareMapping(serverLocation);
		} catch (CSMSecurityException ce) {
			throw ce;
		} catch (Throwable t) {
			HWLog.log.exception(this,"removeHardwareMapping(String):Throwable", t);
			result = new ServerMappingResult("IWNH1215E",
					new String[] {});
		}
		HWLog.log.message(this,"removeHardwareMapping(String)", result);
		return result;
	}
	

	/**
	 * Wrapper for refreshing the hardware configuration for the specified server location.
	 */
	public ServerMappingResult refreshHardwareConfig(String serverLocation) {
		ServerMappingResult result = null;
		try {
			result = super.refreshHardwareConfig(serverLocation);
		} catch (CSMSecurityException ce) {
			throw ce;
		} catch (Throwable t) {
			HWLog.log.exception(this,"refreshHardwareConfig(String):Throwable", t);
			result = new ServerMappingResult("IWNH1215E",
					new String[] {});
		}
		HWLog.log.message(this,"refreshHardwareConfig(String)", result);
		return result;
	}
	

	/**
	 * Wrapper for synchronously refreshing the hardware configuration for the
	 * specified server location.
	 */
	public ServerMappingResult refreshHardwareConfigSynchronous(String serverLocation) {
		// Nothing is caught here, unlike refreshHardwareConfig. Any exception from the superclass,
		// security or otherwise, reaches the caller unconverted, and no result is logged for it.
		ServerMappingResult result = super.refreshHardwareConfigSynchronous(serverLocation);
		HWLog.log.message(this,"refreshHardwareConfigSynchronous(String)", result);
		return result;
	}


	/**
	 * Wrapper for refreshing the configuration of the storage system. No catch: CSMException and
	 * unchecked failures both propagate, and the result is logged only when the call returns
	 * normally.
	 */
	public ServerMappingResult refreshStorageSystemConfig(String boxName) throws CSMException {
		// Wrapper for refreshing the configuration of the storage system.
		ServerMappingResult result = super.refreshStorageSystemConfig(boxName);
		HWLog.log.message(this,"refreshStorageSystemConfig(String)", result);
		return result;
	}


	/**
	 * Synchronously refresh the configuration for the storage system.
	 */
	public ServerMappingResult refreshStorageSystemConfigSynchronous(StorageSystem storageSystem) throws CSMException {
		// Same pattern as the boxName overload: the result is logged only on a normal return, and
		// every failure propagates to the caller.
		ServerMappingResult result = super.refreshStorageSystemConfigSynchronous(storageSystem);
		HWLog.log.message(this,"refreshStorageSystemConfigSynchronous(StorageSystem)", result);
		return result;
	}


	/**
	 * Synchronously refresh the configuration for the storage system (boxName).
	 */
	public ServerMappingResult refreshStorageSystemConfigSynchronous(String boxName) throws CSMException {
		ServerMappingResult result = super.refreshStorageSystemConfigSynchronous(boxName);
		HWLog.log.message(this,"refreshStorageSystemConfigSynchronous(String)", result);
		return result;
	}

}
