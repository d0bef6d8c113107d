/*
 * Exposes the ESS hardware operations as a facade over the inherited implementation: each method
 * calls the superclass method of the same name and returns its result. Most methods are final,
 * catch any Throwable, log it, and return a result of the expected type built with message code
 * IWNH1215E and an empty argument array, so callers get a result object instead of an exception.
 * CSMSecurityException is rethrown unchanged in every such method. pathCommand and the
 * mapping-change and refresh methods also log the final result. The four non-final refresh methods
 * at the end have no catch, so their failures propagate to the caller.
 */
package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.ess.PathFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.ess.ESSDetailsResult;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.hw.results.ess.ESSServerConfigResults;
import com.ibm.csm.common.hw.results.ess.QueryCandidatePathsResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.security.CSMSecurityException;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.hw.IHardwareManager;
import com.ibm.csm.server.log.HWLog;
import com.ibm.replication.hw.StorageSystem;

/**
* <PRE>
* Interface that is exposed for the ESS specific actions.
*
* </PRE>
*/
public class ESSManager extends ESSManagerImpl implements ESSMgrInterface, CSMComponent, IHardwareManager {

    /**
     * @see com.ibm.csm.common.iface.ESSMgrInterface#queryAllGenericPaths()
     */
    @Override
    public final GenericPathStateResult queryAllGenericPaths() {
    	// Assigned on both paths below, so a fallback result replaces null whenever the superclass
    	// call throws.
    	GenericPathStateResult result = null;
    	try {
			result = super.queryAllGenericPaths();
		} catch (CSMSecurityException ex) {
			throw ex;
		} catch (Throwable ex) {
    		// Any other failure, Errors included, is logged against this method and replaced by a
    		// result carrying IWNH1215E with no message arguments.
    		HWLog.log.exception(this, "queryAllGenericPaths():Throwable", ex);
    		result = new GenericPathStateResult("IWNH1215E", new String[0]);
    	}
    	return result;
    }

    /**
     * @see com.ibm.csm.common.iface.ESSMgrInterface#queryAllPaths(String)
     */
    @Override
    public final ESSPathStateResult queryAllPaths(String sourceBoxName) {
    	ESSPathStateResult result = null;
    	try {
			// Same wrapping as queryAllGenericPaths, for every path whose source is the named box.
			result = super.queryAllPaths(sourceBoxName);
		} catch (CSMSecurityException ex) {
			throw ex;
		} catch (Throwable ex) {
    		HWLog.log.exception(this, "queryAllPaths(String):Throwable", ex);
    		result = new ESSPathStateResult("IWNH1215E", new String[0]);
    	}
    	return result;
    }

    /**
     * @see com.ibm.csm.common.iface.ESSMgrInterface#queryAllPaths(String, int)
     */
    @Override
    public final ESSPathStateResult queryAllPaths(String sourceBoxName, int sourceLSS) {
    	ESSPathStateResult result = null;
    	try {
			// Narrows the path query to one source LSS on the named box; failures fall back to the
			// same empty-argument result.
			result = super.queryAllPaths(sourceBoxName, sourceLSS);
		} catch (CSMSecurityException ex) {
			throw ex;
		} catch (Throwable ex) {
    		HWLog.log.exception(this, "queryAllPaths(String,String):Throwable", ex);
    		result = new ESSPathStateResult("IWNH1215E", new String[0]);
    	}
    	return result;
    }

    /**
     * @see com.ibm.csm.common.iface.ESSMgrInterface#queryPathState(ESSPathIdentification)
     */
    @Override
    public final ESSPathStateResult queryPathState(ESSPathIdentification thePath) {
       	ESSPathStateResult result = null;
    	try {
			// Queries the state of the single path described by thePath, with the same security
			// rethrow and fallback.
			result = super.queryPathState(thePath);
		} catch (CSMSecurityException ex) {
			throw ex;
		} catch (Throwable ex) {
    		HWLog.log.exception(this, "queryPathState(ESSPathIdentification):Throwable", ex);
    		result = new ESSPathStateResult("IWNH1215E", new String[0]);
    	}
    	return result;
    }

    /**
     * @see com.ibm.csm.common.iface.ESSMgrInterface#pathCommand(com.ibm.csm.common.hw.base.ess.PathFlags, com.ibm.csm.common.hw.base.ess.ESSPathIdentification)
     */
    @Override
    public final CommandResult pathCommand(PathFlags flags, ESSPathIdentification thePath) {
    	CommandResult result = null;
    	try {
			// Issues the path command described by flags against thePath; a failure still yields a
			// CommandResult so the logging below always has a value.
			result = super.pathCommand(flags, thePath);
		} catch (CSMSecurityException ex) {
			throw ex;
		} catch (Throwable ex) {
    		HWLog.log.exception(this, "pathCommand(PathFlags,ESSPathIdentification):Throwable", ex);
    		result = new CommandResult("IWNH1215E", new String[0]);
    	}
    	// Runs after the try, so fallback results are logged too; null flags or flags requesting
    	// path-result logging write a message, and everything else writes only a trace line with
    	// the result's string form.
    	if (flags == null || flags.isLogPathResults()) {
       		HWLog.log.message(this, "pathCommand(PathFlags,ESSPathIdentification)", result);
    	} else {
       		HWLog.log.trace(this, "pathCommand(PathFlags,ESSPathIdentification", result.toString());
    	}
    	return result;
    }

    @Override
    public final QueryCandidatePathsResult queryCandidatePaths(int pathType, String sourceBoxName, int sourceLSS, int sourceSSID, String sourceWWNN,
    		String targetBoxName, int targetLSS, int targetSSID, String targetWWNN) {
    	QueryCandidatePathsResult result = null;
    	try {
			// Forwards all nine source and target identifiers in the same order to the superclass.
			result = super.queryCandidatePaths(pathType, sourceBoxName, sourceLSS, sourceSSID, sourceWWNN, targetBoxName, targetLSS, targetSSID, targetWWNN);
		} catch (CSMSecurityException ex) {
			throw ex;
		} catch (Throwable ex) {
    		HWLog.log.exception(this, "queryCandidatePaths():Throwable", ex);
    		result = new QueryCandidatePathsResult("IWNH1215E", new String[0]);
    	}
    	return result;
    }

	/**
     * Queries the details of the named ESS storage system.
	 */
    @Override
    public final ESSDetailsResult queryEssDetails(String essName) {
    	ESSDetailsResult result = null;
    	try {
			// Details for the named system; any non-security failure gives an ESSDetailsResult
			// with IWNH1215E.
			result = super.queryEssDetails(essName);
		} catch (CSMSecurityException ex) {
			throw ex;
		} catch (Throwable ex) {
    		HWLog.log.exception(this, "queryEssDetails(String):Throwable", ex);
    		result = new ESSDetailsResult("IWNH1215E", new String[0]);
    	}
    	return result;
    }
	
	
	/**
     * Queries the hardware mapping of the ESS server
	 */
    @Override
    public final ESSServerConfigResults queryHardwareMapping() {
    	ESSServerConfigResults result = null;
    	try {
			// Returns the superclass's view of the server hardware mapping, or the fallback result
			// if it throws.
			result = super.queryHardwareMapping();
		} catch (CSMSecurityException ex) {
			throw ex;
		} catch (Throwable ex) {
    		HWLog.log.exception(this, "queryHardwareMapping():Throwable", ex);
    		result = new ESSServerConfigResults("IWNH1215E", new String[0]);
    	}
    	return result;
    }
	
    @Override
    public final ServerMappingResult addHardwareMapping(String[] deviceParms) {
    	ServerMappingResult result = null;
    	try {
			// deviceParms is passed through unchanged; the mapping add itself is done by the
			// superclass.
			result = super.addHardwareMapping(deviceParms);
		} catch (CSMSecurityException ex) {
			throw ex;
		} catch (Throwable ex) {
    		HWLog.log.exception(this, "addHardwareMapping(String[]):Throwable", ex);
    		result = new ServerMappingResult("IWNH1215E", new String[0]);
    	}
		// Logged after either outcome, so successful and fallback results of an add are both
		// recorded.
		HWLog.log.message(this, "addHardwareMapping(String[])", result);
		return result;

    }
	
    @Override
    public final ServerMappingResult updateHardwareMapping(String[] deviceParms) {
    	ServerMappingResult result = null;
    	try {
			// Same pattern as addHardwareMapping, with the updated parameters passed straight
			// through.
			result = super.updateHardwareMapping(deviceParms);
		} catch (CSMSecurityException ex) {
			throw ex;
		} catch (Throwable ex) {
    		HWLog.log.exception(this, "updateHardwareMapping(String[]):Throwable", ex);
    		result = new ServerMappingResult("IWNH1215E", new String[0]);
    	}
		HWLog.log.message(this, "updateHardwareMapping(String[])", result);
		return result;
    }
	
    @Override
    public final ServerMappingResult removeHardwareMapping(String serverLocation) {
    	ServerMappingResult result = null;
    	try {
			// Removes the mapping identified by serverLocation; the result is logged below whether
			// it came from the superclass or the fallback.
			result = super.removeHardwareMapping(serverLocation);
		} catch (CSMSecurityException ex) {
			throw ex;
		} catch (Throwable ex) {
    		HWLog.log.exception(this, "removeHardwareMapping(String):Throwable", ex);
    		result = new ServerMappingResult("IWNH1215E", new String[0]);
    	}
		HWLog.log.message(this, "removeHardwareMapping(String)", result);
		return result;
    }


	/**
	 * @see com.ibm.csm.common.iface.ESSMgrInterface#refreshHardwareConfig(java.lang.String)
     * 
     * Refresh the hardware configuration for the connection to this ESS
	 */
    @Override
    public final ServerMappingResult refreshHardwareConfig(String serverLocation) {
    	ServerMappingResult result = null;
    	try {
			// Refreshes the configuration for the connection at serverLocation, logging the
			// outcome after the catch.
			result = super.refreshHardwareConfig(serverLocation);
		} catch (CSMSecurityException ex) {
			throw ex;
		} catch (Throwable ex) {
    		HWLog.log.exception(this, "refreshHardwareConfig(String):Throwable", ex);
    		result = new ServerMappingResult("IWNH1215E", new String[0]);
    	}
    	
    	HWLog.log.message(this, "refreshHardwareConfig(String)", result);
    	return result;
    }

	/**
	 * @see com.ibm.csm.common.iface.ESSMgrInterface#refreshHardwareConfigSynchronous(java.lang.String)
	 */
    @Override
    public ServerMappingResult refreshHardwareConfigSynchronous(String serverLocation) {
    	// No catch here: any exception from the superclass propagates, and the message log below
    	// is skipped in that case.
    	ServerMappingResult result = super.refreshHardwareConfigSynchronous(serverLocation);
    	HWLog.log.message(this, "refreshHardwareConfigSynchronous(String)", result);
    	return result;
    }

    
	/**
	 * @see com.ibm.csm.common.iface.ESSMgrInterface#refreshStorageSystemConfig(java.lang.String)
	 */
    @Override
    public ServerMappingResult refreshStorageSystemConfig(String boxName) {
    	// Like the method above, exceptions propagate and only a returned result gets logged.
    	ServerMappingResult result = super.refreshStorageSystemConfig(boxName);
    	HWLog.log.message(this, "refreshStorageSystemConfig(String)", result);
    	return result;
    }
    
    
	/**
	 * @see com.ibm.csm.common.iface.ESSMgrInterface#refreshStorageSystemConfigSynchronous(com.ibm.replication.hw.StorageSystem)
	 */
    @Override
    public ServerMappingResult refreshStorageSystemConfigSynchronous(StorageSystem storageSystem) throws CSMException {
    	// Declares CSMException, so that checked failure reaches the caller instead of becoming a
    	// fallback result.
    	ServerMappingResult result = super.refreshStorageSystemConfigSynchronous(storageSystem);
    	HWLog.log.message(this, "refreshStorageSystemConfigSynchronous(StorageSystem)", result);
    	return result;
    }
    
    
	/**
	 * @see com.ibm.csm.common.iface.ESSMgrInterface#refreshStorageSystemConfigSynchronous(java.lang.String)
	 */
    @Override
    public ServerMappingResult refreshStorageSystemConfigSynchronous(String boxName) {
    	// Box-name variant of the synchronous storage system refresh; the result is logged only
    	// when the call returns.
    	ServerMappingResult result = super.refreshStorageSystemConfigSynchronous(boxName);
    	HWLog.log.message(this, "refreshStorageSystemConfigSynchronous(String)", result);
    	return result;
    }
	
}
