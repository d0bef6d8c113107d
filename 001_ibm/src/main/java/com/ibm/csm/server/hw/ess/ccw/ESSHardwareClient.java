/*
 * Wraps the API client of one box and turns the server's command and query requests into CCW
 * buffers sent through it, translating each return code and answer into the server's result types.
 * The constructor picks a z/OS-host client when the cluster 0 port is the z/OS marker port, and
 * otherwise a client for both clusters. The device type and device address needed to build CCWs
 * come from the box's configuration. That configuration is cached in the state monitor's memory
 * map and fetched from the box on first use. Relationship and path queries send one query per
 * volume or LSS and fold the per-item results into one result, which carries the failure key when
 * any item failed.
 */
package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.hw.base.GenericPathIdentification;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.hw.base.ess.ESSPITRelationship;
import com.ibm.csm.common.hw.base.ess.ESSPPRCCandidatePath;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.FCFlags;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.base.ess.PPRCSetCharacteristicsFlags;
import com.ibm.csm.common.hw.base.ess.PathFlags;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.hw.results.ess.QueryCandidatePathsResult;
import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.ClientStartupException;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.HardwareClientManager;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.hw.ess.ESSHardwareLayer;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.session.events.ZOSEventHelper;
import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.client.ClientCreationException;
import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.client.ZOSAPIClient;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.command.PathEstablish;
import com.ibm.ess.api.command.PathRemove;
import com.ibm.ess.api.config.ConfigQueryResult;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.query.FibrePortQuery;
import com.ibm.ess.api.query.FlashCopyQuery;
import com.ibm.ess.api.query.PPRCQuery;
import com.ibm.ess.api.query.PathQuery;
import com.ibm.ess.api.query.result.APPRCRelationship;
import com.ibm.ess.api.query.result.FibrePort;
import com.ibm.ess.api.query.result.FibrePortQueryResult;
import com.ibm.ess.api.query.result.FlashCopyQueryResult;
import com.ibm.ess.api.query.result.FlashCopyRelationship;
import com.ibm.ess.api.query.result.PPRCQueryResult;
import com.ibm.ess.api.query.result.PathInfo;
import com.ibm.ess.api.query.result.PathQueryResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The hardware client of one ESS/DS8000 storage system: it sends the CCW commands and queries the
 * server issues to the box through the API client of the box (over the HMC, a direct connection
 * or a z/OS host), and reads the configuration of the box.
 */
public class ESSHardwareClient extends HardwareClient
{
	/**
	 * The pair states reported for the PPRC volume states 0 to 7: simplex, duplex pending,
	 * suspended and full duplex; the transitional states have none.
	 */
	private static final String[] PPRC_PAIR_STATES = { "Defined", "SYNCHRONIZING", null, null, "SUSPENDED", null, null, "DUPLEX" };

	/**
	 * Created once in the constructor and shut down by stopClient; every command and query goes
	 * through it.
	 */
	private final ESSAPIClient apiClient;

	/** The freeze heartbeats running on this box, by session, source LSS and target LSS. */
	private final Map<String, FreezeThawFlags> heartbeats = new ConcurrentHashMap<String, FreezeThawFlags>();

	public ESSHardwareClient(ESSHardwareLayer hardwareLayer, HardwareClientManager hwClientManager, String hostnameCluster0,
			int portCluster0, String usernameCluster0, String passwordCluster0, String hostnameCluster1, int portCluster1,
			String usernameCluster1, String passwordCluster1, String uniqueName, int siteLocationID, String serverGUID,
			String boxName, ZOSID zosid) throws ClientStartupException
	{
		super(hardwareLayer, hwClientManager, uniqueName, boxName, siteLocationID);
		try
		{
			// A cluster 0 port equal to the z/OS marker selects the z/OS-host client, which takes
			// only the cluster 0 hostname and not the credentials or the cluster 1 arguments.
			if (portCluster0 == ZOSAPIClient.ZOS_CLIENT_SERVER_PORT_IDENTIFIER)
			{
				apiClient = new ZOSAPIClient(hostnameCluster0, uniqueName, new ZOSEventHelper(), zosid);
			}
			else
			{
				apiClient = new ESSAPIClient(hostnameCluster0, portCluster0, usernameCluster0, passwordCluster0, hostnameCluster1,
						portCluster1, usernameCluster1, passwordCluster1, serverGUID, uniqueName, zosid);
			}
		}
		catch (ClientCreationException ex)
		{
			HWLog.log.exception(this, "ESSHardwareClient", ex);
			// Creation failures are logged and rethrown as a startup exception naming the client,
			// so no client object is returned.
			throw new ClientStartupException("IWNH1005E", new String[] { uniqueName }, ex.getMessage());
		}
	}

	public ESSAPIClient getESSAPIClient()
	{
		return apiClient;
	}

	@Override
	protected StateMonitor createStateMonitor(BoxManager boxManager)
	{
		return new ESSStateMonitor(boxManager);
	}

	/**
	 * Casts the box manager's monitor to the ESSStateMonitor that createStateMonitor builds; any
	 * other monitor type throws ClassCastException.
	 */
	@Override
	protected void clientRegistered(BoxManager boxManager)
	{
		((ESSStateMonitor) boxManager.getStateMonitor()).registerHardwareClient(this, apiClient);
	}

	@Override
	public int[] getConnectionStates()
	{
		return apiClient.checkConnection();
	}

	@Override
	public void stopClient(boolean destroyClientInformation)
	{
		apiClient.shutdown();
		super.stopClient(destroyClientInformation);
	}

	/**
	 * @return the configuration of the box as the box reports it now
	 */
	public ConfigQueryResult getEssConfiguration()
	{
		// Always asks the box and bypasses the cached configuration.
		return apiClient.getEssConfiguration();
	}

	/**
	 * @return the configuration of the box, from the memory map of the box when it holds one
	 */
	private ESSConfig getEssBitmap()
	{
		// Without a state monitor nothing is cached, so every call asks the box again.
		StateMonitor monitor = getStateMonitor();
		if (monitor != null)
		{
			ESSConfig bitmap = ((ESSMemoryMap) monitor.getMemoryMap(this)).getEssBitmap();
			if (bitmap != null)
			{
				return bitmap;
			}
		}
		ConfigQueryResult result = getEssConfiguration();
		// Only a successful answer that holds a configuration is cached. A failed query returns
		// null, and the next call asks the box again.
		if (result.getReturnCode() == 0 && result.getEssConfig() != null)
		{
			if (monitor != null)
			{
				((ESSMemoryMap) monitor.getMemoryMap(this)).setEssBitmap(result.getEssConfig());
			}
			return result.getEssConfig();
		}
		return null;
	}

	private int lssDeviceType(String boxName, int lss)
	{
		return ESSStateMonitor.getDeviceType(getEssBitmap(), boxName, lss);
	}

	private int lssDeviceAddress(int lss)
	{
		ESSConfig bitmap = getEssBitmap();
		LSSConfig lssConfig = bitmap == null ? null : bitmap.getLss(lss);
		// A missing configuration or LSS gives address 0, and a negative first volume number is
		// clamped to 0.
		return lssConfig == null ? 0 : Math.max(0, lssConfig.getFirstVolumeNumber());
	}

	// ------------------------------------------------------------------ sending

	private CommandResult failure(int returnCode)
	{
		// The return code is shown in hex, for example 255 as ff; the -1 of startFreezeHeartbeat
		// shows as ffffffff.
		return new CommandResult(returnCode, "IWNH1002E", new String[] { getHardwareLocation(), Integer.toHexString(returnCode) });
	}

	/**
	 * Sends a command; the result is successful when the box answers with return code 0.
	 */
	private CommandResult send(CCWBuffer ccw, String what)
	{
		// A null buffer means no CCW was built for the request, as with an unknown path command;
		// it is reported with the request's description and nothing is sent.
		if (ccw == null)
		{
			return new CommandResult("IWNH1214E", new String[] { what });
		}
		CCWReturn ccwReturn = apiClient.sendCommand(ccw);
		if (ccwReturn.getReturnCode() != 0)
		{
			CommandResult result = failure(ccwReturn.getReturnCode());
			// The box's response bytes stay on the failure result so the caller can inspect them.
			result.setByteArrayReturnInfo(ccwReturn.getResponseData());
			return result;
		}
		return new CommandResult("IWNH1000I", new String[] { getHardwareLocation() });
	}

	private CommandResult build(CommandCreationException ex)
	{
		HWLog.log.exception(this, "build", ex);
		return new CommandResult("IWNH1210E", new String[] { ex.getMessage() });
	}

	// ------------------------------------------------------------------ commands

	public CommandResult fcCommand(FCFlags flags, String boxName, int sourceLSS, int[] sourceCCAs, int targetLSS, int[] targetCCAs)
	{
		try
		{
			// The device type is that of the source LSS, looked up in the cached configuration
			// before the CCW is built.
			return send(ESSCcwBuilder.fcCommand(flags, boxName, sourceLSS, sourceCCAs, targetLSS, targetCCAs,
					lssDeviceType(boxName, sourceLSS)), flags.toString());
		}
		catch (CommandCreationException ex)
		{
			return build(ex);
		}
	}

	public CommandResult pprcCommand(PPRCFlags flags, String sourceBox, int sourceLSS, int sourceSSID, int[] sourceCCAs,
			String targetBox, int targetLSS, int targetSSID, int[] targetCCAs)
	{
		try
		{
			return send(ESSCcwBuilder.pprcCommand(flags, sourceBox, sourceLSS, sourceSSID, sourceCCAs, targetBox, targetLSS,
					targetSSID, targetCCAs, lssDeviceType(sourceBox, sourceLSS)), flags.toString());
		}
		catch (CommandCreationException ex)
		{
			return build(ex);
		}
	}

	public CommandResult setCharacteristicCommand(PPRCSetCharacteristicsFlags flags, String sourceBox, int sourceLSS,
			int[] sourceCCAs, String targetBox, int targetLSS, int[] targetCCAs)
	{
		try
		{
			return send(ESSCcwBuilder.setCharacteristicCommand(flags, sourceBox, sourceLSS, sourceCCAs, targetBox, targetLSS,
					targetCCAs, lssDeviceType(sourceBox, sourceLSS)), flags.toString());
		}
		catch (CommandCreationException ex)
		{
			return build(ex);
		}
	}

	public CommandResult freezeThawCommand(FreezeThawFlags flags, String sourceBox, int sourceLSS, int sourceSSID,
			String targetBox, int targetLSS, int targetSSID)
	{
		try
		{
			// Freeze/thaw takes a device address of the source LSS, not its device type.
			return send(ESSCcwBuilder.freezeThawCommand(flags, sourceBox, sourceLSS, sourceSSID, targetBox, targetLSS, targetSSID,
					lssDeviceAddress(sourceLSS)), flags.toString());
		}
		catch (CommandCreationException ex)
		{
			return build(ex);
		}
	}

	/**
	 * Starts the freeze heartbeat of a session between two LSSs: the heartbeat is kept with the
	 * client while the API client keeps the connection to the box alive; the freeze of the flags
	 * is what the box does to the pairs when the heartbeat is lost.
	 */
	public CommandResult startFreezeHeartbeat(FreezeThawFlags flags, String heartbeatName, String sourceBoxName,
			int sourceLogicalSubsystem, int sourceSSID, String targetBoxName, int targetLogicalSubsystem, int targetSSID)
	{
		// Nothing is sent to the box: the heartbeat exists only as a map entry, and the client
		// must be connected when it is started.
		if (!isConnected())
		{
			return failure(-1);
		}
		// A second start with the same key replaces the stored flags.
		heartbeats.put(heartbeatKey(heartbeatName, sourceLogicalSubsystem, targetBoxName, targetLogicalSubsystem), flags);
		return new CommandResult("IWNH1000I", new String[] { getHardwareLocation() });
	}

	/**
	 * Stops the freeze heartbeat of a session between two LSSs.
	 */
	public CommandResult stopFreezeHeartbeat(String heartbeatName, String sourceBoxName, int sourceLogicalSubsystem,
			String targetBoxName, int targetLogicalSubsystem)
	{
		// Stopping a key that is not stored, for example a second stop of the same heartbeat,
		// gives a failure naming the heartbeat.
		if (heartbeats.remove(heartbeatKey(heartbeatName, sourceLogicalSubsystem, targetBoxName, targetLogicalSubsystem)) == null)
		{
			return new CommandResult("IWNH1204E", new String[] { heartbeatName });
		}
		return new CommandResult("IWNH1000I", new String[] { getHardwareLocation() });
	}

	private static String heartbeatKey(String heartbeatName, int sourceLSS, String targetBoxName, int targetLSS)
	{
		// For example, session S with LSS 16 to box B, LSS 32 gives "S:16:B:32".
		return heartbeatName + ":" + sourceLSS + ":" + targetBoxName + ":" + targetLSS;
	}

	// ------------------------------------------------------------------ relationship queries

	private static RelationshipResult relationshipResult(Relationship<?, ?>[] relationships, RelationshipResult[] results)
	{
		// Starts as success and switches to the failure key when any item's key is not the success
		// key. The per-item results and relationships are attached as they are, so callers can see
		// which index failed; a failed item has a null relationship.
		RelationshipResult result = new RelationshipResult("IWNH1000I", new String[0]);
		for (RelationshipResult each : results)
		{
			if (!"IWNH1000I".equals(each.getMsgKey()))
			{
				result.setMsgKey("IWNH1001E");
			}
		}
		result.setTheRelationships(relationships);
		result.setTheResults(results);
		return result;
	}

	/**
	 * Queries the flash copy relationship of each source volume with the target volume at the
	 * same index.
	 */
	public RelationshipResult queryFCRelationships(String boxName, int sourceLSS, int[] sourceCCAs, int targetLSS,
			int[] targetCCAs, boolean isFRR)
	{
		// Both arrays are sized by sourceCCAs, so targetCCAs must be at least as long or indexing
		// it throws.
		Relationship<?, ?>[] relationships = new Relationship<?, ?>[sourceCCAs.length];
		RelationshipResult[] results = new RelationshipResult[sourceCCAs.length];
		int deviceType = lssDeviceType(boxName, sourceLSS);
		for (int i = 0; i < sourceCCAs.length; i++)
		{
			ESSVolumeIdentification source = new ESSVolumeIdentification(boxName, sourceLSS, sourceCCAs[i]);
			ESSVolumeIdentification target = new ESSVolumeIdentification(boxName, targetLSS, targetCCAs[i]);
			try
			{
				// One query per source volume; the answer lists every relationship of that volume,
				// and the one naming the wanted target is picked out of it.
				CCWReturn ccwReturn = apiClient.sendCommand(new FlashCopyQuery(new int[0], deviceType, sourceLSS, sourceCCAs[i]));
				if (ccwReturn.getReturnCode() != 0 || !(ccwReturn instanceof FlashCopyQueryResult))
				{
					results[i] = new RelationshipResult("IWNH1002E", new String[] { getHardwareLocation(),
							Integer.toHexString(ccwReturn.getReturnCode()) });
					continue;
				}
				results[i] = new RelationshipResult("IWNH1000I", new String[0]);
				// the pair is Defined unless the box holds a relationship for it
				relationships[i] = new ESSPITRelationship(source, target, "Defined");
				for (FlashCopyRelationship fc : ((FlashCopyQueryResult) ccwReturn).getRelationships())
				{
					// Only relationships where the queried volume is the source and the peer is
					// the wanted target LSS and volume count; if several match, the last one wins.
					if (fc.isSourceRelationship() && fc.getPeerLogicalSubsystem() == targetLSS && fc.getPeerVolumeID() == targetCCAs[i])
					{
						// Failed takes precedence over Copying, and Copying over Target Available.
						ESSPITRelationship relationship = new ESSPITRelationship(source, target, fc.isInFailedState() ? "Failed"
								: fc.isBackGroundCopyActivelyPerforming() ? "Copying" : "Target Available");
						relationship.setOOSTracksInvalid(fc.isOOSTracksInvalid());
						relationship.setNumberOutOfSync(fc.getNumberofTracksRemaining());
						relationships[i] = relationship;
					}
				}
			}
			catch (CommandCreationException ex)
			{
				results[i] = new RelationshipResult("IWNH1210E", new String[] { ex.getMessage() });
			}
		}
		return relationshipResult(relationships, results);
	}

	/**
	 * Queries the PPRC relationship of each source volume with the target volume at the same
	 * index.
	 */
	public RelationshipResult queryPPRCRelationships(String sourceBox, int sourceLSS, int sourceSSID, int[] sourceCCAs,
			String targetBox, int targetLSS, int targetSSID, int[] targetCCAs)
	{
		// Delegates with the query issued to the source volumes.
		return queryPPRCRelationships(true, sourceBox, sourceLSS, sourceSSID, sourceCCAs, targetBox, targetLSS, targetSSID, targetCCAs);
	}

	/**
	 * Queries the PPRC relationship of each source volume with the target volume at the same
	 * index at the source volumes, or at the target volumes (of this box) when issueToSource is
	 * false; the state read is the state of the volume queried.
	 */
	public RelationshipResult queryPPRCRelationships(boolean issueToSource, String sourceBox, int sourceLSS, int sourceSSID,
			int[] sourceCCAs, String targetBox, int targetLSS, int targetSSID, int[] targetCCAs)
	{
		// The queried list sets the count; the other list may be shorter, and its missing entries
		// become -1.
		int[] queried = issueToSource ? sourceCCAs : targetCCAs;
		int queriedLSS = issueToSource ? sourceLSS : targetLSS;
		Relationship<?, ?>[] relationships = new Relationship<?, ?>[queried.length];
		RelationshipResult[] results = new RelationshipResult[queried.length];
		// The device type is read for this box, because the query goes to the queried LSS of this
		// box, whichever side of the pair it is.
		int deviceType = lssDeviceType(getBoxName(), queriedLSS);
		for (int i = 0; i < queried.length; i++)
		{
			int sourceCCA = sourceCCAs.length > i ? sourceCCAs[i] : -1;
			int targetCCA = targetCCAs.length > i ? targetCCAs[i] : -1;
			ESSVolumeIdentification source = new ESSVolumeIdentification(sourceBox, sourceSSID, sourceLSS, sourceCCA);
			ESSVolumeIdentification target = new ESSVolumeIdentification(targetBox, targetSSID, targetLSS, targetCCA);
			try
			{
				CCWReturn ccwReturn = apiClient.sendCommand(new PPRCQuery(new int[0], deviceType, queriedLSS, queried[i]));
				if (ccwReturn.getReturnCode() != 0 || !(ccwReturn instanceof PPRCQueryResult))
				{
					results[i] = new RelationshipResult("IWNH1002E", new String[] { getHardwareLocation(),
							Integer.toHexString(ccwReturn.getReturnCode()) });
					continue;
				}
				results[i] = new RelationshipResult("IWNH1000I", new String[0]);
				APPRCRelationship[] pairs = ((PPRCQueryResult) ccwReturn).getRelationships();
				// the pair is Defined unless the volume is in it; a volume not given (-1) matches any
				relationships[i] = new ESSContinuousRelationship(source, target, PPRC_PAIR_STATES[0]);
				for (APPRCRelationship pprc : pairs == null ? new APPRCRelationship[0] : pairs)
				{
					// Simplex entries (state 0) never match. Both boxes are matched by whether
					// their names end with the control unit serials the box reports, and when
					// several entries match, the last one wins.
					if (pprc.getPPRCVolumeState() != 0 && pprc.getPrimaryLSS() == sourceLSS
							&& (sourceCCA < 0 || pprc.getPrimaryVolume() == sourceCCA) && pprc.getSecondaryLSS() == targetLSS
							&& (targetCCA < 0 || pprc.getSecondaryVolume() == targetCCA)
							&& sourceBox.endsWith(pprc.getPrimaryCUSequenceNumber()) && targetBox.endsWith(pprc.getSecondaryCUSequenceNumber()))
					{
						int state = pprc.getPPRCVolumeState();
						ESSContinuousRelationship relationship = new ESSContinuousRelationship(source, target, pprcPairState(state));
						// a suspended pair's copy state tells why it was suspended
						relationship.setStateChangeReasonCode(state == 4 ? pprc.getCopyState() : 0);
						// Only the queried side gets a volume state; the other side's state is
						// left unset.
						if (issueToSource)
						{
							relationship.setSourceState(state);
						}
						else
						{
							relationship.setTargetState(state);
						}
						relationship.setNumberOutOfSync(pprc.getOutofSyncTracks());
						relationship.setTotalSyncCount(pprc.getNumberTracksOnVolume());
						relationships[i] = relationship;
					}
				}
			}
			catch (Exception ex)
			{
				// Any exception, not only a build failure, is logged and marks only this index as
				// failed; the loop carries on.
				HWLog.log.exception(this, "queryPPRCRelationships", ex);
				results[i] = new RelationshipResult("IWNH1215E", new String[0]);
			}
		}
		return relationshipResult(relationships, results);
	}

	/**
	 * @return the pair state of a PPRC volume state (0 simplex, 1 duplex pending, 4 suspended, 7
	 *         full duplex), null for a transitional state
	 */
	static String pprcPairState(int volumeState)
	{
		// For example, 7 gives DUPLEX and 2 gives null, while 8 or -1 give null instead of an
		// index exception.
		return volumeState >= 0 && volumeState < PPRC_PAIR_STATES.length ? PPRC_PAIR_STATES[volumeState] : null;
	}

	// ------------------------------------------------------------------ volumes

	/**
	 * Reads the volumes of the given LSSs from the configuration of the box.
	 * 
	 * @return the volumes of each LSS, in the order of the LSSs
	 */
	public ESSVolumeIdentification[][] queryVolumeConfiguration(String boxName, int[] lssArr, int[] deviceArr, int[] deviceTypeArr)
	{
		// The configuration is read once for all LSSs; without it every LSS gets an empty array,
		// never null.
		ESSConfig bitmap = getEssBitmap();
		ESSVolumeIdentification[][] volumes = new ESSVolumeIdentification[lssArr.length][];
		for (int i = 0; i < lssArr.length; i++)
		{
			LSSConfig lss = bitmap == null ? null : bitmap.getLss(lssArr[i]);
			List<ESSVolumeIdentification> lssVolumes = new ArrayList<ESSVolumeIdentification>();
			if (lss != null)
			{
				for (VolumeConfig volume : lss.getAllVolumeConfigs())
				{
					// The SSID comes from the LSS configuration, and the serial from the volume
					// configuration.
					ESSVolumeIdentification id = new ESSVolumeIdentification(boxName, lss.getSSID(), lssArr[i], volume.getVolumeNumber());
					id.setVolumeSerial(volume.getVolumeSerialNumber());
					lssVolumes.add(id);
				}
			}
			volumes[i] = lssVolumes.toArray(new ESSVolumeIdentification[lssVolumes.size()]);
		}
		return volumes;
	}

	// ------------------------------------------------------------------ paths

	private static long wwnn(String wwnn)
	{
		// The node name is parsed as hex, so "1F" gives 31; null or empty gives -1, and a value
		// beyond the long range throws NumberFormatException.
		return wwnn == null || wwnn.length() == 0 ? -1 : Long.parseLong(wwnn, 16);
	}

	/**
	 * Establishes (command 1) or removes (command 2) a path between two LSSs.
	 */
	public CommandResult pathCommand(PathFlags flags, ESSPathIdentification thePath)
	{
		try
		{
			int deviceAddress = lssDeviceAddress(thePath.getSourceLSS());
			CCWBuffer ccw;
			// Command 1 establishes a path with the given port lists, and command 2 removes one
			// without ports. Any other command leaves the buffer null, which send reports without
			// sending.
			if (flags.getCommand() == 1)
			{
				ccw = new PathEstablish(flags.getAllOptionsArray(), wwnn(thePath.getSourceWWNN()), thePath.getSourceLSS(),
						thePath.getSourceSSID(), wwnn(thePath.getTargetWWNN()), thePath.getTargetLSS(), thePath.getTargetSSID(),
						thePath.getPathSourcePorts(), thePath.getPathTargetPorts(), deviceAddress);
			}
			else if (flags.getCommand() == 2)
			{
				ccw = new PathRemove(flags.getAllOptionsArray(), wwnn(thePath.getSourceWWNN()), thePath.getSourceLSS(),
						thePath.getSourceSSID(), wwnn(thePath.getTargetWWNN()), thePath.getTargetLSS(), thePath.getTargetSSID(),
						deviceAddress);
			}
			else
			{
				ccw = null;
			}
			CommandResult result = send(ccw, flags.toString());
			// The path is attached to send's result, whether it succeeded or failed.
			result.setStorageIdentifier(thePath);
			return result;
		}
		catch (CommandCreationException ex)
		{
			return build(ex);
		}
	}

	/**
	 * Reads the paths of one source LSS.
	 */
	private ESSPathStateResult queryLSSPaths(int sourceLSS)
	{
		try
		{
			// Queries all paths of the source LSS at once; queryPathState and queryAllPaths filter
			// or gather from this.
			CCWReturn ccwReturn = apiClient.sendCommand(new PathQuery(new int[0], sourceLSS, lssDeviceAddress(sourceLSS)));
			if (ccwReturn.getReturnCode() != 0 || !(ccwReturn instanceof PathQueryResult))
			{
				return new ESSPathStateResult("IWNH1002E", new String[] { getHardwareLocation(),
						Integer.toHexString(ccwReturn.getReturnCode()) });
			}
			PathQueryResult query = (PathQueryResult) ccwReturn;
			List<ESSPathIdentification> paths = new ArrayList<ESSPathIdentification>();
			// no paths: the LSS has none established
			for (PathInfo info : query.getPaths() == null ? new PathInfo[0] : query.getPaths())
			{
				// Entries without any established path are skipped.
				if (info.getNumberOfPaths() == 0)
				{
					continue;
				}
				// The answer names the target box by serial only, which targetBoxName resolves.
				ESSPathIdentification path = new ESSPathIdentification(getBoxName(), query.getSourceSSID(), sourceLSS,
						targetBoxName(info.getTargetBoxName()), info.getTargetSSID(), info.getTargetLSSNumber());
				path.setSourceWWNN(Long.toHexString(query.getWWNNofSourceCU()));
				path.setTargetWWNN(Long.toHexString(info.getWWNNofTgtCU()));
				path.setPathPorts(info.getPathSourcePorts(), info.getPathTargetPorts(), info.getPathStatus(),
						new boolean[info.getNumberOfPaths()]);
				paths.add(path);
			}
			ESSPathStateResult result = new ESSPathStateResult("IWNH1000I", new String[0]);
			result.setThePaths(paths.toArray(new ESSPathIdentification[paths.size()]));
			return result;
		}
		catch (CommandCreationException ex)
		{
			return new ESSPathStateResult("IWNH1210E", new String[] { ex.getMessage() });
		}
	}

	/**
	 * @return the name of the box a path leads to, of which the path names the end of the serial
	 *         only: the known box whose name ends so, else this box's machine type and the serial
	 */
	private String targetBoxName(String serial)
	{
		// Example: serial 12345 resolves to the first known box whose name ends in 12345; with
		// none, it becomes this box's machine type, a dot and 12345.
		for (BoxManager box : getHardwareClientManager().getBoxManagers())
		{
			if (box.getBoxName().endsWith(serial))
			{
				return box.getBoxName();
			}
		}
		return ESSVolumeIdentification.getESSMachineType(getBoxName()) + "." + serial;
	}

	/**
	 * @return the state of the path: the paths of its source LSS to its target LSS (of its target
	 *         SSID when that is known, 0 or more); none when the LSS has no such path
	 */
	public ESSPathStateResult queryPathState(ESSPathIdentification thePath)
	{
		// A failed LSS query is returned unchanged.
		ESSPathStateResult all = queryLSSPaths(thePath.getSourceLSS());
		if (!"IWNH1000I".equals(all.getMsgKey()))
		{
			return all;
		}
		List<ESSPathIdentification> matching = new ArrayList<ESSPathIdentification>();
		for (ESSPathIdentification path : all.getThePaths())
		{
			// A negative target SSID in the request matches any SSID.
			if (path.getTargetLSS() == thePath.getTargetLSS()
					&& (thePath.getTargetSSID() < 0 || path.getTargetSSID() == thePath.getTargetSSID()))
			{
				matching.add(path);
			}
		}
		ESSPathStateResult result = new ESSPathStateResult("IWNH1000I", new String[] { thePath.toString() });
		result.setThePaths(matching.toArray(new ESSPathIdentification[matching.size()]));
		return result;
	}

	/**
	 * @return the paths of every LSS of the box
	 */
	public ESSPathStateResult queryAllPaths()
	{
		ESSConfig bitmap = getEssBitmap();
		// Without a configuration no LSS is known, so the whole query fails.
		if (bitmap == null)
		{
			return new ESSPathStateResult("IWNH1002E", new String[] { getHardwareLocation(), "configuration" });
		}
		List<ESSPathIdentification> paths = new ArrayList<ESSPathIdentification>();
		List<ESSPathStateResult> failures = new ArrayList<ESSPathStateResult>();
		for (LSSConfig lss : bitmap.getAllLssConfigs())
		{
			ESSPathStateResult lssPaths = queryLSSPaths(lss.getLssNumber());
			if ("IWNH1000I".equals(lssPaths.getMsgKey()))
			{
				for (ESSPathIdentification path : lssPaths.getThePaths())
				{
					paths.add(path);
				}
			}
			else
			{
				// A failing LSS does not stop the rest: its result is kept, the overall key
				// becomes the failure key, and the paths found elsewhere are still returned.
				failures.add(lssPaths);
			}
		}
		ESSPathStateResult result = new ESSPathStateResult(failures.isEmpty() ? "IWNH1000I" : "IWNH1001E", new String[0]);
		result.setThePaths(paths.toArray(new ESSPathIdentification[paths.size()]));
		result.setTheResults(failures.toArray(new ESSPathStateResult[failures.size()]));
		return result;
	}

	@Override
	public GenericPathStateResult queryAllGenericPaths()
	{
		ESSPathStateResult paths = queryAllPaths();
		// Null when queryAllPaths failed before querying, as with no configuration; the key and
		// inserts are passed through.
		if (paths.getThePaths() == null)
		{
			return new GenericPathStateResult(paths.getMsgKey(), paths.getInserts());
		}
		GenericPathIdentification[] generic = new GenericPathIdentification[paths.getThePaths().length];
		for (int i = 0; i < generic.length; i++)
		{
			ESSPathIdentification path = paths.getThePaths()[i];
			// Each end is named box:LSS, for example B:16.
			generic[i] = new GenericPathIdentification(ESSECConstants.deviceTypeConstant(), path.getSourceBoxName() + ":"
					+ path.getSourceLSS(), path.getTargetBoxName() + ":" + path.getTargetLSS());
			generic[i].setNumberOfPaths(path.getNumberOfPaths());
			generic[i].setNumberOfGoodPaths(path.getNumberOfGoodPaths());
			generic[i].setNumberOfErrorPaths(path.getNumberOfErrorPaths());
			generic[i].setState(path.getState());
			generic[i].setPathType(path.getPathType());
		}
		GenericPathStateResult result = new GenericPathStateResult(paths.getMsgKey(), paths.getInserts());
		result.setThePaths(generic);
		return result;
	}

	/**
	 * Lists the port pairs a path from the source LSS to the target box could use.
	 */
	public QueryCandidatePathsResult queryCandidatePaths(int pathType, String sourceBoxName, int sourceLSS, int sourceSSID,
			String sourceWWNN, String targetBoxName, int targetLSS, int targetSSID, String targetWWNN)
	{
		try
		{
			// Asks the source LSS which of its ports reach the node named by the target WWNN. Each
			// target port becomes one candidate, so a source port with target ports 3 and 5 gives
			// two candidates.
			CCWReturn ccwReturn = apiClient.sendCommand(new FibrePortQuery(new int[0], sourceLSS, wwnn(targetWWNN),
					lssDeviceAddress(sourceLSS)));
			if (ccwReturn.getReturnCode() != 0 || !(ccwReturn instanceof FibrePortQueryResult))
			{
				return new QueryCandidatePathsResult("IWNH1002E", new String[] { getHardwareLocation(),
						Integer.toHexString(ccwReturn.getReturnCode()) });
			}
			List<ESSPPRCCandidatePath> candidates = new ArrayList<ESSPPRCCandidatePath>();
			for (FibrePort port : ((FibrePortQueryResult) ccwReturn).getPorts())
			{
				for (int targetPort : port.getTargetPorts())
				{
					candidates.add(new ESSPPRCCandidatePath(port.getSourcePort(), targetPort));
				}
			}
			QueryCandidatePathsResult result = new QueryCandidatePathsResult("IWNH1000I", new String[0]);
			result.setCandidatePaths(candidates.toArray(new ESSPPRCCandidatePath[candidates.size()]));
			return result;
		}
		catch (CommandCreationException ex)
		{
			return new QueryCandidatePathsResult("IWNH1210E", new String[] { ex.getMessage() });
		}
	}

	/**
	 * Sends a CCW the manager built for this box.
	 */
	public CommandResult sendCommand(CCWBuffer ccw, String what)
	{
		// Handled like the internal commands: a null buffer or a non-zero return code becomes a
		// failure result.
		return send(ccw, what);
	}

	/**
	 * Sends a query the manager built for this box.
	 * 
	 * @return the answer of the box
	 */
	public CCWReturn sendQuery(CCWBuffer query)
	{
		// Unlike sendCommand, returns the raw answer without checking its return code.
		return apiClient.sendCommand(query);
	}

	/**
	 * @return the device type of the LSS to build CCWs for
	 */
	public int getLssDeviceType(int lss)
	{
		// Uses this box's name and the cached configuration.
		return lssDeviceType(getBoxName(), lss);
	}

	/**
	 * @return the device address to send LSS-wide CCWs to
	 */
	public int getLssDeviceAddress(int lss)
	{
		return lssDeviceAddress(lss);
	}
}
