/*
 * Declares the calls made on the ESS hardware manager, on top of the generic manager and event
 * interfaces it extends. They cover connection mapping, system details and feature codes, path
 * commands and queries, and copy, freeze and session commands. A storage end is named by box name
 * plus LSS, SSID and an int array of CCAs, and a flags object picks each command's variant.
 * Results come back as CommandResult subtypes or CmdResult, and every call may throw CSMException.
 */
package com.ibm.csm.common.iface;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.ess.AsyncPPRCControlPaths;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.ess.FCFlags;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.ManageSessionFlags;
import com.ibm.csm.common.hw.base.ess.ManageSessionMemberFlags;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.base.ess.PPRCSetCharacteristicsFlags;
import com.ibm.csm.common.hw.base.ess.PathFlags;
import com.ibm.csm.common.hw.base.ess.SessionFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.ess.ESSDetailsResult;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.hw.results.ess.ESSServerConfigResults;
import com.ibm.csm.common.hw.results.ess.QueryAsyncPPRCStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryCandidatePathsResult;
import com.ibm.csm.common.hw.results.ess.QueryFeatureCodeResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult;
import com.ibm.csm.common.iface.hw.IHwEvents;
import com.ibm.csm.common.iface.hw.IHwMgr;
import com.ibm.csm.common.results.CmdResult;

/**
 * The ESS/DS8000 hardware manager: connections (direct, HMC and z/OS), copy, freeze and path
 * commands and queries on ESS family systems.
 */
public interface ESSMgrInterface extends IHwMgr, IHwEvents
{
	ESSServerConfigResults queryHardwareMapping() throws CSMException;

	/**
	 * An overload that adds the showHaInfo switch to the no-argument query.
	 */
	ESSServerConfigResults queryHardwareMapping(boolean showHaInfo) throws CSMException;

	/**
	 * Connection parameters come as a string array. updateHardwareMapping takes the same shape,
	 * while removal needs only the server location.
	 */
	ServerMappingResult addHardwareMapping(String[] deviceParms) throws CSMException;

	ServerMappingResult updateHardwareMapping(String[] deviceParms) throws CSMException;

	ServerMappingResult removeHardwareMapping(String serverLocation) throws CSMException;

	/**
	 * A z/OS connection is removed by its server location. A single system leaves a proxy through
	 * removeStorageSystemFromProxy, which takes the connection name.
	 */
	ServerMappingResult removeZOSConnection(String serverLocation) throws CSMException;

	ServerMappingResult addStorageSystemToZOS(String storageSystem) throws CSMException;

	ServerMappingResult removeStorageSystemFromProxy(String connectionName, String storageSystem) throws CSMException;

	ServerMappingResult getCandidateZOSStorageSystems() throws CSMException;

	ESSDetailsResult queryEssDetails(String essName) throws CSMException;

	QueryFeatureCodeResult queryFeatureCodes(String essName) throws CSMException;

	CmdResult setPortPairingCSV(String csv) throws CSMException;

	GenericPathStateResult queryAllGenericPaths() throws CSMException;

	ESSPathStateResult queryAllPaths(String sourceBoxName) throws CSMException;

	/**
	 * Narrows queryAllPaths from the whole source box to one source LSS.
	 */
	ESSPathStateResult queryAllPaths(String sourceBoxName, int sourceLSS) throws CSMException;

	ESSPathStateResult queryPathState(ESSPathIdentification thePath) throws CSMException;

	CommandResult pathCommand(PathFlags flags, ESSPathIdentification thePath) throws CSMException;

	/**
	 * Names both path ends by box, LSS, SSID and WWNN string, with pathType given as an int code.
	 */
	QueryCandidatePathsResult queryCandidatePaths(int pathType, String sourceBoxName, int sourceLSS, int sourceSSID,
			String sourceWWNN, String targetBoxName, int targetLSS, int targetSSID, String targetWWNN) throws CSMException;

	/**
	 * Both source and target LSS and CCA arrays sit on the single boxName, unlike pprcCommand,
	 * which gives each side its own box.
	 */
	CommandResult fcCommand(FCFlags flags, String boxName, int sourceLSS, int[] sourceCCAs, int targetLSS, int[] targetCCAs)
			throws CSMException;

	/**
	 * Takes the same addressing as fcCommand, plus the isFRR switch.
	 */
	RelationshipResult queryFCRelationships(String boxName, int sourceLSS, int[] sourceCCAs, int targetLSS, int[] targetCCAs,
			boolean isFRR) throws CSMException;

	/**
	 * Source and target each carry their own box and SSID as well as LSS and CCAs.
	 */
	CommandResult pprcCommand(PPRCFlags flags, String sourceBox, int sourceLSS, int sourceSSID, int[] sourceCCAs,
			String targetBox, int targetLSS, int targetSSID, int[] targetCCAs) throws CSMException;

	CommandResult setCharacteristicCommand(PPRCSetCharacteristicsFlags flags, String sourceBox, int sourceLSS, int[] sourceCCAs,
			String targetBox, int targetLSS, int[] targetCCAs) throws CSMException;

	/**
	 * Acts on a pair of LSSs, not volumes, so no CCA arrays are passed.
	 */
	CommandResult freezeThawCommand(FreezeThawFlags flags, String sourceBox, int sourceLSS, int sourceSSID, String targetBox,
			int targetLSS, int targetSSID) throws CSMException;

	/**
	 * Takes the freeze flags and both LSS ends, as freezeThawCommand does, plus a session name.
	 * stopFreezeHeartbeat needs only the session name and the two box and LSS pairs.
	 */
	CommandResult startFreezeHeartbeat(FreezeThawFlags flags, String sessionName, String sourceBox, int sourceLSS,
			int sourceSSID, String targetBox, int targetLSS, int targetSSID) throws CSMException;

	CommandResult stopFreezeHeartbeat(String sessionName, String sourceBox, int sourceLSS, String targetBox, int targetLSS)
			throws CSMException;

	/**
	 * A session is named by its number on one box, LSS and SSID. manageSessionMember adds the
	 * source and target volumes.
	 */
	CommandResult manageSession(ManageSessionFlags flags, int sessionNumber, String boxName, int lss, int ssid)
			throws CSMException;

	CommandResult manageSessionMember(ManageSessionMemberFlags flags, int sessionNumber, String sourceBox, int sourceLSS,
			int sourceSSID, int[] sourceCCAs, String targetBox, int targetLSS, int[] targetCCAs) throws CSMException;

	/**
	 * Start and resume also take the control paths. pauseTerminateGlobalMirror and
	 * queryAsyncPPRCStatus address the same master by number, box, LSS and SSID without them.
	 */
	CommandResult startResumeGlobalMirror(SessionFlags flags, int sessionNumber, String masterBox, int masterLSS,
			int masterSSID, AsyncPPRCControlPaths controlPaths) throws CSMException;

	CommandResult pauseTerminateGlobalMirror(SessionFlags flags, int sessionNumber, String masterBox, int masterLSS,
			int masterSSID) throws CSMException;

	QueryAsyncPPRCStatusResult queryAsyncPPRCStatus(int sessionNumber, String masterBox, int masterLSS, int masterSSID)
			throws CSMException;

	QueryXDCSessionsAndDevicesResult queryXDCSessionsAndDevices(SessionFlags flags, int sessionNumber, String boxName, int lss,
			int ssid) throws CSMException;

	/**
	 * Acts on CCAs of one LSS of one box and returns the plain CmdResult type.
	 */
	CmdResult resetSoftFence(String boxName, int lss, int[] ccas) throws CSMException;
}
