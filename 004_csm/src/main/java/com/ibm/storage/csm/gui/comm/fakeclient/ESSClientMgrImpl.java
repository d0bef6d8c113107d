/*
 * Exposes the ESS/DS8000 hardware manager of this same process to a client-side caller. Each
 * method builds an anonymous SMAction whose call() calls the same-named method on
 * CSM.getEssHwMgr() with its arguments unchanged, and passes it to FakeClient.cmd. cmd refuses the
 * action with a NOT_CONNECTED CSMClientException once the client has been shut down, and otherwise
 * runs it under Subject.doAs with the client's Subject, so the manager runs with the signed-on
 * user as the current Subject. The manager is looked up again on every call rather than held, and
 * this class adds no checks or conversions of its own.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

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
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.iface.hw.IHwMgr;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;

/**
 * Binds HardwareMgrImpl to the ESS/DS8000 hardware manager and adds the ESS commands and queries;
 * each call runs through FakeClient.cmd, as the client's user.
 */
final class ESSClientMgrImpl extends HardwareMgrImpl implements ESSMgrInterface {

	/**
	 * The client passed to the constructor, kept with its FakeClient type because cmd is declared
	 * there; the same object also goes to HardwareMgrImpl.
	 */
	private final FakeClient client;

	/**
	 * Looks the ESS manager up from CSM each time it is called, so no reference to it is held
	 * between calls; every action below calls it from inside cmd.
	 */
	private ESSMgrInterface getService() {
		return CSM.getEssHwMgr();
	}

	/**
	 * Gives HardwareMgrImpl the same ESS hardware manager that getService returns, also looked up
	 * from CSM on every call.
	 */
	@Override
	protected IHwMgr getHwMgr() {
		return CSM.getEssHwMgr();
	}

	/**
	 * Passes the client to HardwareMgrImpl first, as Java requires of a super call, then keeps it
	 * here for cmd.
	 */
	public ESSClientMgrImpl(FakeClient rmconn) {
		super(rmconn);
		this.client = rmconn;
	}

	/**
	 * Runs the server's mapping query as the client's user; it calls the no-argument method of the
	 * manager, not the boolean overload with false.
	 */
	@Override
	public ESSServerConfigResults queryHardwareMapping() throws CSMException {
		return client.cmd(new SMAction<ESSServerConfigResults>() {
			@Override
			public ESSServerConfigResults call() throws CSMException {
				// getService is called when the action runs inside cmd, not when the action is
				// built.
				return getService().queryHardwareMapping();
			}
		});
	}

	/**
	 * Same as the query above with showHaInfo passed through; the parameter is final so the
	 * anonymous action can read it.
	 */
	@Override
	public ESSServerConfigResults queryHardwareMapping(final boolean showHaInfo) throws CSMException {
		return client.cmd(new SMAction<ESSServerConfigResults>() {
			@Override
			public ESSServerConfigResults call() throws CSMException {
				return getService().queryHardwareMapping(showHaInfo);
			}
		});
	}

	/**
	 * Passes the deviceParms array itself to addHardwareMapping; this wrapper makes no copy, so
	 * the caller and the manager share one array.
	 */
	@Override
	public ServerMappingResult addHardwareMapping(final String[] deviceParms) throws CSMException {
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return getService().addHardwareMapping(deviceParms);
			}
		});
	}

	/**
	 * Like addHardwareMapping, but calls updateHardwareMapping with the same shared deviceParms
	 * array.
	 */
	@Override
	public ServerMappingResult updateHardwareMapping(final String[] deviceParms) throws CSMException {
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return getService().updateHardwareMapping(deviceParms);
			}
		});
	}

	/**
	 * Forwards serverLocation to removeHardwareMapping; a null location is passed on as it is,
	 * since the wrapper checks nothing.
	 */
	@Override
	public ServerMappingResult removeHardwareMapping(final String serverLocation) throws CSMException {
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return getService().removeHardwareMapping(serverLocation);
			}
		});
	}

	/**
	 * Forwards serverLocation to removeZOSConnection; the result comes back as the same
	 * ServerMappingResult type the hardware-mapping calls return.
	 */
	@Override
	public ServerMappingResult removeZOSConnection(final String serverLocation) throws CSMException {
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return getService().removeZOSConnection(serverLocation);
			}
		});
	}

	/**
	 * Forwards the one storageSystem string to addStorageSystemToZOS, run as the client's user.
	 */
	@Override
	public ServerMappingResult addStorageSystemToZOS(final String storageSystem) throws CSMException {
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return getService().addStorageSystemToZOS(storageSystem);
			}
		});
	}

	/**
	 * Forwards connectionName and storageSystem in that order; both are strings, so a swap at this
	 * call would reach the manager unnoticed.
	 */
	@Override
	public ServerMappingResult removeStorageSystemFromProxy(final String connectionName, final String storageSystem) throws CSMException {
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return getService().removeStorageSystemFromProxy(connectionName, storageSystem);
			}
		});
	}

	/**
	 * Takes no arguments; the whole result comes from the server's ESS manager at call time.
	 */
	@Override
	public ServerMappingResult getCandidateZOSStorageSystems() throws CSMException {
		return client.cmd(new SMAction<ServerMappingResult>() {
			@Override
			public ServerMappingResult call() throws CSMException {
				return getService().getCandidateZOSStorageSystems();
			}
		});
	}

	/**
	 * Forwards essName to queryEssDetails; any check of the name is left to the manager, the
	 * wrapper makes none.
	 */
	@Override
	public ESSDetailsResult queryEssDetails(final String essName) throws CSMException {
		return client.cmd(new SMAction<ESSDetailsResult>() {
			@Override
			public ESSDetailsResult call() throws CSMException {
				return getService().queryEssDetails(essName);
			}
		});
	}

	/**
	 * Forwards essName to queryFeatureCodes, run as the client's user like every call here.
	 */
	@Override
	public QueryFeatureCodeResult queryFeatureCodes(final String essName) throws CSMException {
		return client.cmd(new SMAction<QueryFeatureCodeResult>() {
			@Override
			public QueryFeatureCodeResult call() throws CSMException {
				return getService().queryFeatureCodes(essName);
			}
		});
	}

	/**
	 * Passes the csv text unparsed and returns the manager's CmdResult as given.
	 */
	@Override
	public CmdResult setPortPairingCSV(final String csv) throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				return getService().setPortPairingCSV(csv);
			}
		});
	}

	/**
	 * Queries the paths of all boxes; unlike the queryAllPaths overloads it takes no box name.
	 */
	@Override
	public GenericPathStateResult queryAllGenericPaths() throws CSMException {
		return client.cmd(new SMAction<GenericPathStateResult>() {
			@Override
			public GenericPathStateResult call() throws CSMException {
				return getService().queryAllGenericPaths();
			}
		});
	}

	/**
	 * Calls the one-argument queryAllPaths of the manager, not the LSS overload, so no LSS is
	 * chosen here.
	 */
	@Override
	public ESSPathStateResult queryAllPaths(final String sourceBoxName) throws CSMException {
		return client.cmd(new SMAction<ESSPathStateResult>() {
			@Override
			public ESSPathStateResult call() throws CSMException {
				return getService().queryAllPaths(sourceBoxName);
			}
		});
	}

	/**
	 * Narrows queryAllPaths to one sourceLSS, passed as an int with no range check here.
	 */
	@Override
	public ESSPathStateResult queryAllPaths(final String sourceBoxName, final int sourceLSS) throws CSMException {
		return client.cmd(new SMAction<ESSPathStateResult>() {
			@Override
			public ESSPathStateResult call() throws CSMException {
				return getService().queryAllPaths(sourceBoxName, sourceLSS);
			}
		});
	}

	/**
	 * Passes the same ESSPathIdentification object to queryPathState; this wrapper does not copy
	 * it.
	 */
	@Override
	public ESSPathStateResult queryPathState(final ESSPathIdentification thePath) throws CSMException {
		return client.cmd(new SMAction<ESSPathStateResult>() {
			@Override
			public ESSPathStateResult call() throws CSMException {
				return getService().queryPathState(thePath);
			}
		});
	}

	/**
	 * Hands the PathFlags and thePath unchanged to the manager's pathCommand.
	 */
	@Override
	public CommandResult pathCommand(final PathFlags flags, final ESSPathIdentification thePath) throws CSMException {
		return client.cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException {
				return getService().pathCommand(flags, thePath);
			}
		});
	}

	/**
	 * Forwards all nine arguments in the declared order, source side first, then target; several
	 * share a type, so the order at this call is what keeps them apart.
	 */
	@Override
	public QueryCandidatePathsResult queryCandidatePaths(final int pathType, final String sourceBoxName, final int sourceLSS, final int sourceSSID, final String sourceWWNN, final String targetBoxName, final int targetLSS, final int targetSSID, final String targetWWNN) throws CSMException {
		return client.cmd(new SMAction<QueryCandidatePathsResult>() {
			@Override
			public QueryCandidatePathsResult call() throws CSMException {
				return getService().queryCandidatePaths(pathType, sourceBoxName, sourceLSS, sourceSSID, sourceWWNN, targetBoxName, targetLSS, targetSSID, targetWWNN);
			}
		});
	}

	/**
	 * Forwards the flags, box and both LSS and CCA sets to fcCommand; both LSSs belong to the one
	 * boxName, unlike pprcCommand, which takes a box for each side.
	 */
	@Override
	public CommandResult fcCommand(final FCFlags flags, final String boxName, final int sourceLSS, final int[] sourceCCAs, final int targetLSS, final int[] targetCCAs) throws CSMException {
		return client.cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException {
				return getService().fcCommand(flags, boxName, sourceLSS, sourceCCAs, targetLSS, targetCCAs);
			}
		});
	}

	/**
	 * Forwards the same box, LSS and CCA arguments as fcCommand plus isFRR to
	 * queryFCRelationships.
	 */
	@Override
	public RelationshipResult queryFCRelationships(final String boxName, final int sourceLSS, final int[] sourceCCAs, final int targetLSS, final int[] targetCCAs, final boolean isFRR) throws CSMException {
		return client.cmd(new SMAction<RelationshipResult>() {
			@Override
			public RelationshipResult call() throws CSMException {
				return getService().queryFCRelationships(boxName, sourceLSS, sourceCCAs, targetLSS, targetCCAs, isFRR);
			}
		});
	}

	/**
	 * Forwards source and target box, LSS, SSID and CCAs to pprcCommand in that order; the CCA
	 * arrays are passed as the same references.
	 */
	@Override
	public CommandResult pprcCommand(final PPRCFlags flags, final String sourceBox, final int sourceLSS, final int sourceSSID, final int[] sourceCCAs, final String targetBox, final int targetLSS, final int targetSSID, final int[] targetCCAs) throws CSMException {
		return client.cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException {
				return getService().pprcCommand(flags, sourceBox, sourceLSS, sourceSSID, sourceCCAs, targetBox, targetLSS, targetSSID, targetCCAs);
			}
		});
	}

	/**
	 * Like pprcCommand without the SSIDs, forwarding to setCharacteristicCommand with the
	 * PPRCSetCharacteristicsFlags.
	 */
	@Override
	public CommandResult setCharacteristicCommand(final PPRCSetCharacteristicsFlags flags, final String sourceBox, final int sourceLSS, final int[] sourceCCAs, final String targetBox, final int targetLSS, final int[] targetCCAs) throws CSMException {
		return client.cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException {
				return getService().setCharacteristicCommand(flags, sourceBox, sourceLSS, sourceCCAs, targetBox, targetLSS, targetCCAs);
			}
		});
	}

	/**
	 * Forwards box, LSS and SSID of each side to freezeThawCommand; no CCAs are taken.
	 */
	@Override
	public CommandResult freezeThawCommand(final FreezeThawFlags flags, final String sourceBox, final int sourceLSS, final int sourceSSID, final String targetBox, final int targetLSS, final int targetSSID) throws CSMException {
		return client.cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException {
				return getService().freezeThawCommand(flags, sourceBox, sourceLSS, sourceSSID, targetBox, targetLSS, targetSSID);
			}
		});
	}

	/**
	 * Same arguments as freezeThawCommand plus sessionName, forwarded to startFreezeHeartbeat.
	 */
	@Override
	public CommandResult startFreezeHeartbeat(final FreezeThawFlags flags, final String sessionName, final String sourceBox, final int sourceLSS, final int sourceSSID, final String targetBox, final int targetLSS, final int targetSSID) throws CSMException {
		return client.cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException {
				return getService().startFreezeHeartbeat(flags, sessionName, sourceBox, sourceLSS, sourceSSID, targetBox, targetLSS, targetSSID);
			}
		});
	}

	/**
	 * Names the heartbeat by sessionName, boxes and LSSs only; no flags or SSIDs are passed to
	 * stopFreezeHeartbeat.
	 */
	@Override
	public CommandResult stopFreezeHeartbeat(final String sessionName, final String sourceBox, final int sourceLSS, final String targetBox, final int targetLSS) throws CSMException {
		return client.cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException {
				return getService().stopFreezeHeartbeat(sessionName, sourceBox, sourceLSS, targetBox, targetLSS);
			}
		});
	}

	/**
	 * Forwards the SessionFlags, sessionNumber and one box, LSS and SSID to
	 * queryXDCSessionsAndDevices.
	 */
	@Override
	public QueryXDCSessionsAndDevicesResult queryXDCSessionsAndDevices(final SessionFlags flags, final int sessionNumber, final String boxName, final int lss, final int ssid) throws CSMException {
		return client.cmd(new SMAction<QueryXDCSessionsAndDevicesResult>() {
			@Override
			public QueryXDCSessionsAndDevicesResult call() throws CSMException {
				return getService().queryXDCSessionsAndDevices(flags, sessionNumber, boxName, lss, ssid);
			}
		});
	}

	/**
	 * Forwards boxName, lss and the ccas array to resetSoftFence; an empty array is passed on as
	 * it is.
	 */
	@Override
	public CmdResult resetSoftFence(final String boxName, final int lss, final int[] ccas) throws CSMException {
		return client.cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				return getService().resetSoftFence(boxName, lss, ccas);
			}
		});
	}

	/**
	 * Forwards ManageSessionFlags, sessionNumber and one box, LSS and SSID to manageSession.
	 */
	@Override
	public CommandResult manageSession(final ManageSessionFlags flags, final int sessionNumber, final String boxName,
			final int lss, final int ssid) throws CSMException {
		return client.cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException {
				return getService().manageSession(flags, sessionNumber, boxName, lss, ssid);
			}
		});
	}

	/**
	 * Forwards all nine arguments to manageSessionMember; the source side carries an SSID, the
	 * target side doesn't.
	 */
	@Override
	public CommandResult manageSessionMember(final ManageSessionMemberFlags flags, final int sessionNumber,
			final String sourceBox, final int sourceLSS, final int sourceSSID, final int[] sourceCCAs, final String targetBox,
			final int targetLSS, final int[] targetCCAs) throws CSMException {
		return client.cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException {
				return getService().manageSessionMember(flags, sessionNumber, sourceBox, sourceLSS, sourceSSID, sourceCCAs,
						targetBox, targetLSS, targetCCAs);
			}
		});
	}

	/**
	 * Forwards the master box, LSS, SSID and the controlPaths object to startResumeGlobalMirror.
	 */
	@Override
	public CommandResult startResumeGlobalMirror(final SessionFlags flags, final int sessionNumber, final String masterBox,
			final int masterLSS, final int masterSSID, final AsyncPPRCControlPaths controlPaths) throws CSMException {
		return client.cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException {
				return getService().startResumeGlobalMirror(flags, sessionNumber, masterBox, masterLSS, masterSSID, controlPaths);
			}
		});
	}

	/**
	 * Same master identification as startResumeGlobalMirror, without control paths, forwarded to
	 * pauseTerminateGlobalMirror.
	 */
	@Override
	public CommandResult pauseTerminateGlobalMirror(final SessionFlags flags, final int sessionNumber,
			final String masterBox, final int masterLSS, final int masterSSID) throws CSMException {
		return client.cmd(new SMAction<CommandResult>() {
			@Override
			public CommandResult call() throws CSMException {
				return getService().pauseTerminateGlobalMirror(flags, sessionNumber, masterBox, masterLSS, masterSSID);
			}
		});
	}

	/**
	 * Takes no flags; forwards sessionNumber and the master box, LSS and SSID to
	 * queryAsyncPPRCStatus.
	 */
	@Override
	public QueryAsyncPPRCStatusResult queryAsyncPPRCStatus(final int sessionNumber, final String masterBox,
			final int masterLSS, final int masterSSID) throws CSMException {
		return client.cmd(new SMAction<QueryAsyncPPRCStatusResult>() {
			@Override
			public QueryAsyncPPRCStatusResult call() throws CSMException {
				return getService().queryAsyncPPRCStatus(sessionNumber, masterBox, masterLSS, masterSSID);
			}
		});
	}
}
